/*
 * Untitled dialog for the hosting activity with three choices: take a profile photo with the
 * camera, pick one from the library, or delete it. Camera and library hand off to other apps
 * through startActivityForResult with request codes 15 and 16, so their results arrive in the
 * activity. Before starting the camera, the target file is stored in
 * ProfilePhotoActivity.tempPhotoFile, where the activity can reach it later. Delete calls
 * onPhotoDeleted directly. The camera and delete choices need the host to be a
 * ProfilePhotoActivity; the library choice works with any activity.
 */
package com.cylara.android.matchmaker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PhotoPickerDialog extends DialogFragment implements View.OnClickListener
{
	public static void showPhotoPicker(BaseActivity activity)
	{
		PhotoPickerDialog dlg = new PhotoPickerDialog();
		// Gives the dialog an empty arguments bundle.
		dlg.setArguments(new Bundle());
		dlg.show(activity.getSupportFragmentManager(), "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dlgpickphoto, container, false);
		v.findViewById(R.id.camera).setOnClickListener(this);
		v.findViewById(R.id.library).setOnClickListener(this);
		v.findViewById(R.id.detete_).setOnClickListener(this);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.MyDialog);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.camera:
			{
				this.dismiss();

				ProfilePhotoActivity activity = (ProfilePhotoActivity) getActivity();
				// This is the app's own Pictures folder on external storage; the empty child name
				// makes the File point at the folder itself.
				File mediaStorageDir =
					new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "");

				// Creates the folder, with any missing parents, when it does not yet exist.
				if (!mediaStorageDir.exists())
					mediaStorageDir.mkdirs();

				// The name follows the pattern IMG_yyyyMMdd_HHmmss.jpg in local time.
				// Locale.ENGLISH keeps the digits ASCII whatever the device locale, and two shots
				// in the same second get the same name.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
				activity.tempPhotoFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT asks the camera app to write the full-size image to this file
				// instead of returning a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.tempPhotoFile));
				// Request code 15 marks a camera result in the activity's onActivityResult.
				activity.startActivityForResult(intent, 15);
				break;
			}

			case R.id.library:
			{
				this.dismiss();
				Activity activity = getActivity();
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 16 marks a library result.
				activity.startActivityForResult(intent, 16);
				break;
			}

			case R.id.detete_:
			{
				this.dismiss();
				ProfilePhotoActivity activity = (ProfilePhotoActivity) getActivity();
				// Delete launches no picker and calls onPhotoDeleted directly.
				activity.onPhotoDeleted();
				break;
			}
		}
	}
}
