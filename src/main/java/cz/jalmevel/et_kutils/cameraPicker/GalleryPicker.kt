/*
 * Lets the user pick one or more images from the gallery once storage permissions are held, then
 * decodes each picked image and saves a resized copy through ImageOptions. `start` runs
 * `checkPermission`, which either opens the picker or asks EasyPermissions for the permissions.
 * The host activity must pass its permission results to `onRequestPermissionsResult` here, so
 * EasyPermissions can re-run `checkPermission` after a grant or show the settings dialog after a
 * permanent denial. `saveData` takes the result Intent from the picker and returns the URIs of the
 * saved copies.
 */
package cz.jalmevel.et_kutils.cameraPicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class GalleryPicker(
    val myActivity: Activity,
    val myContext: Context,
    photoProperties: PhotoProperties,
    val singleMode: Boolean
) : EasyPermissions.PermissionCallbacks {

    companion object {
        const val RC_STORAGE = 9999
    }


    private val title = "Select picture(s) from gallery."
    /**
     * Built at construction, so a GalleryPicker cannot be created when ImageOptions throws for
     * missing max dimensions or a missing custom path.
     */
    private val options : ImageOptions = ImageOptions(photoProperties, myContext)

    /**
     * entry
     */
    fun start() {
        checkPermission()
    }

    /**
     * check storage permissions, then open gallery
     */
    @AfterPermissionGranted(RC_STORAGE)
    fun checkPermission() {
        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // This is true only when both permissions are granted; if either is missing, both are
        // requested again.
        if (EasyPermissions.hasPermissions(
                myContext,
                *perms
            )
        ) {
            pickImageFromGallery()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                myActivity, "Allow Perms?",
                RC_STORAGE, *perms
            )
        }
    }

    /**
     * open gallery
     */
    private fun pickImageFromGallery() {

        val intent = Intent()
        intent.type = "image/*"
        if (singleMode) {
            intent.putExtra(Intent.EXTRA_STREAM, true)
        } else {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        intent.action = Intent.ACTION_PICK
        // Request code 1 is separate from RC_STORAGE, so the caller's `onActivityResult` can tell
        // the picked images apart from the permission flow.
        myActivity.startActivityForResult(Intent.createChooser(intent, title), 1)
    }

    /**
     * Each picked URI is decoded to a full bitmap on the calling thread, then resized and written
     * by `options.savePicture`. A null bitmap or a null save result is skipped, so the list can be
     * shorter than the selection. An Intent with neither clipData nor data gives an empty list.
     */
    fun saveData(data: Intent): ArrayList<Uri> {
        var listOfUri: ArrayList<Uri> = ArrayList()

        // clipData items are read; when clipData is null the single data URI is read instead.
        when (data.clipData ?: data.data) {
            null -> {

            }
            else -> {
                // With no clipData there is exactly one item, taken from `data.data`; for example,
                // three picked images give indices 0 to 2.
                var itemCount = data.clipData?.itemCount ?: 1
                itemCount?.let { item ->
                    for (i in 0..(item - 1)) {
                        val b = if (data.clipData != null) data.clipData?.getItemAt(i)?.uri else data.data
                        val bmp = when {
                            // ImageDecoder is used on API 28 and above; older versions use the
                            // MediaStore bitmap call. Decoding errors are not caught here, so they
                            // propagate out of `saveData`.
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                                val source: ImageDecoder.Source? =
                                    b?.let {
                                        ImageDecoder.createSource(
                                            myActivity.contentResolver,
                                            it
                                        )
                                    }
                                source?.let { it1 -> ImageDecoder.decodeBitmap(it1) }
                            }
                            else -> MediaStore.Images.Media.getBitmap(
                                myActivity.contentResolver,
                                b
                            )

                        }
                        bmp?.let { bitmap ->
                            //getting output

                             when (val output = options.savePicture(bitmap)) {
                                null -> {
                                }
                                else -> {
                                    listOfUri.add(output)
                                }
                            }
                        }

                    }
                }
            }
        }
        return listOfUri
    }

    /**
     * evaluating result
     */

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The app-settings dialog appears only after a permanent denial ("don't ask again"). For
        // an ordinary denial nothing happens, and the gallery stays closed until `start` is called
        // again.
        if (EasyPermissions.somePermissionPermanentlyDenied(
                myActivity,
                perms
            )
        ) {
            val appSettingsDialog =
                AppSettingsDialog.Builder(myActivity).build()
            appSettingsDialog.show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        //after granting, the @AfterPermissionGranted method opens the gallery
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // EasyPermissions dispatches to `onPermissionsGranted` or `onPermissionsDenied` on this
        // object. When everything is granted, it also invokes the
        // `@AfterPermissionGranted(RC_STORAGE)` method, which then opens the gallery.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }
}
