/*
 * Downloads a file into a given directory with the PRDownloader library, adding Creator headers
 * and authorization, and reports the outcome to a listener. The constructor builds the request
 * from a URLPair, and optional setters adjust it before startDownload. startDownload adds the user
 * agent and the URL's headers, gets the authorization token when needed, then builds and starts
 * the request. Library errors become numeric codes, which getZCExceptionForError maps to
 * user-facing exceptions.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.util.Log;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.utils.URLPair;
import com.zoho.creator.framework.utils.ZCURL;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class FileDownloader {
	
	private DownloadRequestBuilder mDownloadRequestBuilder;
	private FileDownloadStatusListener fileDownloadStatusListener;
	private boolean isCreatorServiceDownload = true;
	private boolean storeInResponseFileName = false;
	private URLPair urlPair;
	private DownloadRequest downloadRequest;
	
	public FileDownloader(URLPair urlPair,String dirPath,String filename) {
		this.urlPair = urlPair;
		String urlStr;
		try {
			// If encoding the URL throws, the unencoded URL string is used instead.
			urlStr = ZCURL.INSTANCE.getEncodedURLString(urlPair);
		} catch (Exception e) {
			Log.e("File Downloader", e.getMessage());
			urlStr = ZCURL.INSTANCE.getURLString(urlPair);
		}
		mDownloadRequestBuilder = PRDownloader.download(urlStr,dirPath,filename);
	}
	
	/**
	 * Callbacks for the end of a download. The error codes are 5500 for unknown, 5501 for server
	 * and 5502 for connection errors.
	 */
	public static interface FileDownloadStatusListener{
		void onError(int errorCode,String errorDescription);
		void onDownloadComplete();
	}
	
	/**
	 * Listeners of this type also receive the file name that the server's response supplies.
	 */
	public static interface FileDownloadStatusListenerExtended extends FileDownloadStatusListener{
		void onFileNameFromResponseObtained(String filename);
	}
	
	public FileDownloader setFileDownloadStatusListener(	FileDownloadStatusListener fileDownloadStatusListener) {
		this.fileDownloadStatusListener = fileDownloadStatusListener;
		return this;
	}
	
	/**
	 * When false, the request starts without the Creator socket factory or an Authorization
	 * header.
	 */
	public FileDownloader setCreatorServiceDownload(boolean creatorServiceDownload) {
		isCreatorServiceDownload = creatorServiceDownload;
		return this;
	}
	
	public void startDownload(){
		mDownloadRequestBuilder.setUserAgent(ZOHOCreator.INSTANCE.getUserAgentString());
		Map<String,String> headers = urlPair.getHeaders();
		if(headers !=null && headers.size()>0){
			for (Map.Entry<String,String> entry : headers.entrySet()){
				mDownloadRequestBuilder.setHeader(entry.getKey(),entry.getValue());
			}
		}
		// For Creator service downloads with OAuth, the token is fetched asynchronously and the
		// request starts in the callback. Otherwise a portal ID and a signed-in user supply the
		// token directly. If neither applies, no request starts and the listener gets no callback.
		if(isCreatorServiceDownload){
			ZOHOCreator.INSTANCE.setCustomSocketFactoryIfRequired();
			try {
				if(ZOHOCreator.INSTANCE.getOAuthImplementationEnabled()){
					AccessTokenFetchTask.getAccessToken(new AccessTokenFetchTask.AccessTokenFetchCallback() {
						@Override
						public void onTokenFetchCompleted(String authToken) {
							mDownloadRequestBuilder.setHeader("Authorization",authToken);
							startDownloadFromDownloadRequest();
						}

						@Override
						public void onTokenFetchStart() {

						}
					});
				}else if(ZOHOCreator.getPortalID() !=0 && ZOHOCreator.getZohoUser(true) !=null){
					mDownloadRequestBuilder.setHeader("Authorization",ZOHOCreator.getZohoUser(true).getAuthToken());
					startDownloadFromDownloadRequest();
				}
			} catch (ZCException e) {
				// A failure here is logged and reported to the listener as an unknown error.
				e.printStackTrace();
				if(fileDownloadStatusListener !=null){
					fileDownloadStatusListener.onError(5500,"Unknown error");
				}
			}
		}else {
			startDownloadFromDownloadRequest();
		}
	}

	/**
	 * storeInResponseFileName is read only here, so setStoreInResponseFileName has to be called
	 * before the request is built; under OAuth that happens after the token arrives.
	 */
	private void startDownloadFromDownloadRequest() {
		if (ZOHOCreator.INSTANCE.getBuildConfiguration() != null) {
			mDownloadRequestBuilder.setHeader("AGENT-TYPE",ZOHOCreator.INSTANCE.getBuildConfiguration().getAgentType());
		}
		mDownloadRequestBuilder.setStoreInResponseFileName(storeInResponseFileName);
		downloadRequest = mDownloadRequestBuilder.build();
		downloadRequest.start(new OnDownloadListener() {
			@Override
			public void onDownloadComplete() {
				if(fileDownloadStatusListener != null){
					fileDownloadStatusListener.onDownloadComplete();
				}
			}

			@Override
			public void onFileNameFromResponseObtained(String filename) {
				// Only the extended listener learns the response file name; a plain listener never
				// sees it.
				if(fileDownloadStatusListener instanceof FileDownloadStatusListenerExtended){
					((FileDownloadStatusListenerExtended) fileDownloadStatusListener).
							onFileNameFromResponseObtained(filename);
				}
			}

			@Override
			public void onError(com.downloader.Error error) {
				if(fileDownloadStatusListener !=null){
					int errorCode;
					String errorStr;
					if(error.isServerError()){
						errorCode = 5501;// SERVER ERROR
						errorStr = "Service Error";
					}else if(error.isConnectionError()){
						errorCode = 5502;//CONNECTION ERROR
						errorStr = "Connection error";
					}else {
						errorCode = 5500;//UNKNOWN ERROR
						errorStr = "Unknown error";
					}
					fileDownloadStatusListener.onError(errorCode,errorStr);
				}
			}
		});
	}


	/**
	 * Maps a download error code to a ZCException with a user facing message.
	 */
	public static ZCException getZCExceptionForError(Context context,int errorCode, String error){

		int zcErrorCode;
		String errorMsg;
		// Only connection errors (5502) map to the no-network message with code 1; every other
		// code gives the generic message with code 5. The passed error text goes along as the
		// exception's third argument.
		if(errorCode == 5502){
			errorMsg = context.getString(R.string.commonerror_nonetwork);
			zcErrorCode = 1;
		}else {
			errorMsg = context.getString(R.string.commonerror_erroroccured);
			zcErrorCode = 5;
		}
		return new ZCException(errorMsg, zcErrorCode, error);
	}

	public void cancelRequest(){
		// Before the request is built there is nothing to cancel, and the call does nothing.
		if(downloadRequest !=null){
			downloadRequest.cancel();
		}
	}

	/**
	 * When true the downloaded file name will first be tried to take from server response.
	 * @param storeInResponseFileName
	 */
	public void setStoreInResponseFileName(boolean storeInResponseFileName) {
		this.storeInResponseFileName = storeInResponseFileName;
	}

}
