package com.cylara.android.matchmaker;

import android.os.AsyncTask;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.security.SecureRandom;

/**
 * Raw AsyncTask. doInBackground returns the public URL string or null, and onPostExecute casts it
 * back.
 */
final class UploadTask extends AsyncTask
{
	private ProfilePhotoActivity activity;
	private File file;
	private boolean deleteAfterUpload;

	public UploadTask(ProfilePhotoActivity activity, File file, boolean deleteAfterUpload)
	{
		this.activity = activity;
		this.file = file;
		this.deleteAfterUpload = deleteAfterUpload;

		// Loading turns on when the task is constructed, not when it is executed. Only
		// onPostExecute turns it off.
		activity.setLoading(true);
	}

	/** 
	* Uploads the file to S3 under a random name and returns its public URL,
	* or null if the upload failed.
	*/
	private String upload()
	{
		String url = null;

		try
		{
			String origName = file.getName();
			int index = origName.indexOf('.');
			// The extension starts at the first dot, so "a.b.JPG" gives ".b.jpg". A name with no
			// dot gives no extension.
			String extension = (index < 0) ? "" : origName.substring(index);
			extension = extension.toLowerCase();

			byte[] randomBytes = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(randomBytes);
			// The object key is PCDS3Uploads/<userId>/ followed by 32 hex characters from 16
			// random bytes, then the extension. A sign-up has no user yet: its id counts as 0.
			String randomText = "PCDS3Uploads/" + (MyApplication.instance.prefs.user != null ? MyApplication.instance.prefs.user.id : 0) + "/";

			for (int i = 0; i < randomBytes.length; i++)
				randomText += String.format("%02x", randomBytes[i]);

			randomText += extension;

			AWSCredentials creds = new BasicAWSCredentials
			(
				"YOUR_AWS_ACCESS_KEY_ID",
				"YOUR_AWS_SECRET_KEY"
			);

			AmazonS3Client client = new AmazonS3Client(creds);
			Region reg = Region.getRegion(ProfilePhotoActivity.awsRegion);
			client.setRegion(reg);
			// The endpoint is a setting (R.string.s3_endpoint), addressed with the bucket in the path.
			client.setEndpoint(activity.getString(R.string.s3_endpoint));
			client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
			// The store on this machine answers with an "Etag" header, which the SDK reads only as
			// "ETag"; this SDK property turns its MD5 check of uploads (and downloads) off.
			System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");

			// Upload image to S3
			PutObjectRequest por = new PutObjectRequest("nbc-epl", randomText, file);
			// Public read lets the returned URL be loaded without credentials.
			por.setCannedAcl(CannedAccessControlList.PublicRead);
			client.putObject(por);
			url = client.getUrl("nbc-epl", randomText).toString();
			client.shutdown();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ApiClient.logDebug("aws failed " + e.getMessage());
		}

		// This runs after both success and failure, so with deleteAfterUpload set, a failed upload
		// still removes the local file.
		if (deleteAfterUpload)
			file.delete();

		return url;
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return upload();
	}

	@Override
	protected void onPostExecute(Object o)
	{
		String url = (String) o;
		super.onPostExecute(url);
		activity.setLoading(false);
		// url is null here when the upload failed.
		activity.showProfileImage(url);
	}
}
