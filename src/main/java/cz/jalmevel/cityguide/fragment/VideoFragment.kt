/*
 * Plays an HLS stream in an ExoPlayer PlayerView. onCreate reads the playlist URL from the
 * arguments, and the player is built lazily on first use, so the URL must be set before then.
 * retainInstance keeps the fragment, and with it the built player, across activity recreation.
 * onStart attaches and resumes the player, onStop pauses and detaches it, and onDestroy releases
 * it. The activity orientation is saved and switched to sensor in onActivityCreated, then restored
 * in onDestroyView.
 */
package cz.jalmevel.cityguide.fragment

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

/**
 * Fragment for playing video.
 */
class VideoFragment: BaseFragment() {

    /**
     * Assigned in onCreate. Reading player before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var playlistUrl: Uri

    /**
     * Stays null until onActivityCreated records the host's orientation.
     */
    private var oldOrientation: Int? = null

    private val player: SimpleExoPlayer by lazy {
        // Falls back to appContext when the fragment is not attached.
        val ctx = context ?: appContext
        val player = SimpleExoPlayer.Builder(ctx).build()

        val dataSourceFactory = DefaultDataSourceFactory(
            ctx,
            Util.getUserAgent(ctx, "cityguide")
        )

        val videoSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(playlistUrl)

        // Loads the HLS source right away, and playWhenReady starts playback once buffered.
        player.prepare(videoSource)
        player.playWhenReady = true

        return@lazy player
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and its lazily built player, alive through configuration changes.
        retainInstance = true

        // The key must match the one newInstance writes. A fallback playlist is used when it is
        // absent.
        val pUrl = arguments?.getString("BUNDLE_PLAYLIST_URL") ?:
        "http://playertest.longtailvideo.com/adaptive/bipbop/bipbop.m3u8"
        playlistUrl = Uri.parse(pUrl)
    }

    /**
     * The toolbar is hidden only when the host is a MainActivity.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The first access here triggers the lazy player build.
        requireView().findViewById<PlayerView>(R.id.video_view).player = player
        player.playWhenReady = true
    }

    override fun onStop() {
        player.playWhenReady = false
        // Uses view? because the view may already be gone when stopping.
        view?.findViewById<PlayerView>(R.id.video_view)?.player = null
        super.onStop()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Captured before the override so onDestroyView can put it back.
        oldOrientation = activity?.requestedOrientation

        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onDestroyView() {
        oldOrientation?.let {
            activity?.requestedOrientation = it
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The lazy delegate keeps this released instance, so it is not rebuilt after onDestroy.
        player.release()
    }

    companion object {
        fun newInstance(playlistUrl: String): VideoFragment {
            val myFragment = VideoFragment()

            val args = Bundle()
            args.putString("BUNDLE_PLAYLIST_URL", playlistUrl)
            myFragment.arguments = args

            return myFragment
        }
    }
}
