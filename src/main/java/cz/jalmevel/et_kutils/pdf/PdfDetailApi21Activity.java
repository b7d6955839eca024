/*
 * Shows a PDF as a horizontally scrolling list of pages that stops one page at a time. The caller
 * builds the launch intent with intentPath, which stores the document name, local path and asset
 * location as extras. onCreate reads them, and showLocal opens a read-only descriptor, trying the
 * app assets first and then the local file, and hands it to PdfPageAdapter. The adapter keeps the
 * descriptor while the activity lives and is closed in onDestroy, and any failure to open shows a
 * toast and finishes the activity.
 */
package cz.jalmevel.et_kutils.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import cz.jalmevel.et_kutils.BaseAppKt;
import cz.jalmevel.et_kutils.R;
import cz.jalmevel.et_kutils.gpx.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import org.jetbrains.anko.ToastsKt;

public class PdfDetailApi21Activity extends AppCompatActivity {

    /**
     * These extra keys are written by intent(), and onCreate reads back the local path and the
     * asset folder and name.
     */
    private static final String PDF_NAME = "eternal.PDF_NAME";

    private static final String PDF_ABSOLUTE_LOCAL_PATH = "eternal.PDF_ABSOLUTE_LOCAL_PATH";

    private static final String PDF_REMOTE_URL = "eternal.PDF_REMOTE_URL";

    private static final String PDF_ASSETS_NAME = "eternal.PDF_ASSETS_NAME";

    private static final String PDF_ASSETS_FOLDER = "eternal.PDF_ASSETS_FOLDER";

    private static final String STATE_PICKED = "picked";

    private PdfPageAdapter adapter;

    /**
     * PagerSnapHelper stops scrolling on a single page, which together with the horizontal layout
     * makes the list behave as a pager.
     */
    private final SnapHelper snapperCarr = new PagerSnapHelper();
    private RecyclerView pager;

    private Uri pickedDocument = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_activity);
        pager = findViewById(R.id.pager);

        pager.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        snapperCarr.attachToRecyclerView(pager);

        final String pdfAbsolutePath = getIntent().getStringExtra(PDF_ABSOLUTE_LOCAL_PATH);
        final String assetName = getIntent().getStringExtra(PDF_ASSETS_NAME);
        final String assetFolder = getIntent().getStringExtra(PDF_ASSETS_FOLDER);
        // Only a non-blank local path lets the activity go on; the asset extras alone are not
        // enough, even though showLocal tries the asset first.
        if(StringUtils.isNotEmpty(pdfAbsolutePath)) {
            showLocal(pdfAbsolutePath, assetName, assetFolder);
        } else {
            ToastsKt.toast(BaseAppKt.getAppContext(), "Pdf nelze otevřít.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // adapter stays null when opening failed, which is why it is checked before closing.
        if(adapter != null) adapter.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PICKED, pickedDocument);
    }

    /**
     * Show PDF file, preferring the bundled asset over the file on device
     * @param absoluteFilePath is the absolute path to the actual PDF on device
     */
    private void showLocal(final String absoluteFilePath, final String assetName, final String assetFolder) {
        final Context ctx = BaseAppKt.getAppContext();
        try {
            ParcelFileDescriptor fd = null;
            try {
                // Any exception here, including a failed lookup of the path built from folder and
                // name, leaves fd null so that the local file is tried next.
                fd = ctx.getAssets().openFd(assetFolder + "/" + assetName).getParcelFileDescriptor();
            } catch(final Exception e) {
                // on exception we may try the next file
            }

            if(fd == null) try {
                fd = ParcelFileDescriptor.open(new File(absoluteFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch(final Exception e) {
                // a missing file is reported below
            }

            if(fd == null) {
                ToastsKt.toast(ctx, "Pdf nelze otevřít.");
                finish();
                return;
            }

            adapter = new PdfPageAdapter(getLayoutInflater(), fd);
            pager.setAdapter(adapter);
        } catch (IOException e) {
            ToastsKt.toast(ctx, "Pdf nelze otevřít.");
            finish();
        }
    }

    public static Intent intentPath(
            final Context context
            , final String pdfDocumentsName
            , final String pdfAbsolutePath
            , final String pdfAssetName
            , final String pdfAssetFolder) {
        // No remote URL is stored for a launch based on a path.
        return intent(context, pdfDocumentsName, pdfAbsolutePath, null, pdfAssetName, pdfAssetFolder);
    }

    private static Intent intent(
            final Context context
            , final String pdfDocumentsName
            , final String pdfAbsolutePath
            , final String pdfRemoteUrl
            , final String pdfAssetName
            , final String pdfAssetFolder) {
        final Intent intent = new Intent(context, PdfDetailApi21Activity.class);

        intent.putExtra(PDF_NAME, pdfDocumentsName);
        intent.putExtra(PDF_ABSOLUTE_LOCAL_PATH, pdfAbsolutePath);
        intent.putExtra(PDF_REMOTE_URL, pdfRemoteUrl);
        // asset file definition
        intent.putExtra(PDF_ASSETS_FOLDER, pdfAssetFolder);
        intent.putExtra(PDF_ASSETS_NAME, pdfAssetName);
        // remote file definition
        intent.putExtra(PDF_REMOTE_URL, pdfRemoteUrl);

        // NEW_TASK lets a caller start the activity from a context that is not an activity, such
        // as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}
