/*
 * Runs one HTTP operation at a time per instance and reports the outcome to a list of listeners;
 * the operation is a JSON API call, an image download or a file download. HTTPAPICall builds the
 * query string and hands off to HTTPGet. HTTPGet stores the method, type, tag and parameters on
 * the instance and starts an HTTPTask, which reads those fields through its owner on a worker
 * thread. When the fetch ends, a main-looper callback sets the state back to Completed, lets the
 * matching handler replace the error when a result exists, and calls OnComplete on each listener.
 * The static fields are shared by all instances and go out as request headers on API calls.
 */
package com.calnozo.slunc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Data
{
	/**
	 * Read once at class initialisation, so Config.self must already be set up by then; it
	 * prefixes every endpoint in HTTPAPICall.
	 */
	static String s_APIBaseURL = Config.self.C.APP_DOMAIN;
	/**
	 * Filled from the activity's device ID by the first constructor that finds it empty, then sent
	 * as the device-token header.
	 */
	static String s_APIUUID = "";
	static String s_APIProvider = "android_id";
	static String s_APIKey = "YOUR_API_KEY";
	static String s_BuildVersion = "1832";
	static String s_UserID = "";
	static String s_RemoteNotificationsDeviceToken = "0";


	enum EHttpMethodType
	{
		GET,
		POST
	}

	enum EOPType
	{
		UNKNOWN,
		HTTPAPICALL,
		HTTPIMAGE,
		HTTPFILE
	}

	enum ECompletionState
	{
		Uninitialized,
		InProgress,
		Completed
	}

	/**
	 * Starts as Completed so the first HTTPGet is accepted; while InProgress, further requests on
	 * this instance are refused until the main-thread callback resets it.
	 */
	ECompletionState m_eCompletionState = ECompletionState.Completed;
	EOPType m_eOPType = EOPType.UNKNOWN;
	String m_sOPTag = "";
	String m_sLastError = "";
	/**
	 * For POST this is written as the request body; for GET the same string is also already in the
	 * URL.
	 */
	String m_sParams = "";
	EHttpMethodType m_eHttpMethod;
	String m_sAPIEndPoint;

	/**
	 * Built from the payload's "type" field by OnAPIPayload and cleared by clear().
	 */
	Event.PObject m_APIObject;
	boolean m_bSuccess = true;
	boolean m_bRefresh = false;

	/**
	 * Listeners are matched by reference in GetDelegateIndex, so the same object is not added
	 * twice.
	 */
	ArrayList<IDataListenerProtocol> delegates = new ArrayList<IDataListenerProtocol>();

	public Data()
	{

		// Requires UserActivity.s_Activity to exist before the first Data is constructed.
		if(s_APIUUID.isEmpty()) s_APIUUID = UserActivity.s_Activity.deviceID;

		if (EventViewActivity.s_bDebugLog)
			Log.d("My App", "s_APIBaseURL: " + s_APIBaseURL + "s_APIUUID: " + s_APIUUID + "s_APIProvider: " + s_APIProvider + "s_UserID: " + s_UserID + "s_RemoteNotificationsDeviceToken: " + s_RemoteNotificationsDeviceToken);
	}

	/**
	 * Returns null for a missing field or a JSON null value; otherwise returns optString's value.
	 */
	public String JSONGetString(JSONObject o, String sFieldName)
	{
		String sResult = null;

		if (o.isNull(sFieldName))
			sResult = null;
		else
			sResult = o.optString(sFieldName);

		return sResult;
	}

	/**
	 * Leaves any running task alone; when that task finishes, its completion reaches no listener
	 * because the list is empty.
	 */
	void clear()
	{
		delegates.clear();
		m_APIObject = null;
	}

	public void AddDelegate(IDataListenerProtocol delegate)
	{
		if (GetDelegateIndex(delegate) >= 0)
		{
			if (EventViewActivity.s_bDebugLog)
				Log.d("My App", "AddDelegate: delegate already present!");
		}
		else
			delegates.add(delegate);
	}

	public void RemoveDelegate(IDataListenerProtocol delegate)
	{
		int nIndex = GetDelegateIndex(delegate);
		if (nIndex >= 0) delegates.remove(nIndex);
		else
		{
			if (EventViewActivity.s_bDebugLog)
				Log.d("My App", "RemoveDelegate: Cannot find delegate to remove!");
		}
	}

	/**
	 * Linear search by reference identity; returns -1 when absent.
	 */
	int GetDelegateIndex(IDataListenerProtocol delegate)
	{
		int nResult = -1;
		int i;
		for(i=0;i<delegates.size();i++)
			if(delegates.get(i) == delegate)
			{
				nResult = i;
				break;
			}
		return nResult;
	}

	/**
	 * Accepted only when no operation is in progress, and otherwise returns INPROGRESS without
	 * changing state. On acceptance it clears the last error and stores the operation fields
	 * first, because the task reads them from the owner.
	 */
	public Slunc.EError HTTPGet(String surl, String sdata, EHttpMethodType eHttpMethod, EOPType eOPType, String sOPTag)
	{
		if (EventViewActivity.s_bDebugLog)
			Log.d("My App", "Requesting HTTP: " + surl + ", " + sdata + ", " + eHttpMethod + ", " + eOPType + "...");

		Slunc.EError Result;

		if(m_eCompletionState != ECompletionState.InProgress)
		{
			m_sLastError = "";
			m_eCompletionState = ECompletionState.InProgress;
			m_eOPType = eOPType;
			m_sOPTag = sOPTag;
			m_eHttpMethod = eHttpMethod;
			m_sParams = sdata;
			// This instance travels as the second task parameter; doInBackground casts params[1]
			// back to Data.
			new HTTPTask().execute(surl, this);
			Result = Slunc.EError.NOERR;
		}
		else
		{
			if (EventViewActivity.s_bDebugLog)
				Log.d("My App", "Operation is in progress!");
			Result = Slunc.EError.INPROGRESS;
		}

		return Result;
	}

	/**
	 * Example: endpoint "/e" with params {a: "x y"} and GET gives base + "/e?a=x+y", since
	 * URLEncoder turns a space into "+". Pairs follow the map's iteration order.
	 */
	public Slunc.EError HTTPAPICall(String sEndPoint, Map<String, String> params, EHttpMethodType eHttpMethod, String sOPTag)
	{
		String sURL = s_APIBaseURL + sEndPoint;
		String sparams = "";
		String k,v;
		int nParam = 0;
		if(params != null)
		{
			Iterator it = params.entrySet().iterator();
			while(it.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry pair = (Map.Entry)it.next();
				k = (String)pair.getKey();
				v = (String)pair.getValue();
				String val = v;
				try
				{
					// If encoding throws, the raw value is kept.
					val = URLEncoder.encode(v, "UTF-8");
					if(val == null) val = v;
				}
				catch(Exception e)
				{
				}
				if(nParam == 0)
					sparams += k + "=" + val;
				else
					sparams += "&" + k + "=" + val;
				nParam++;
		    }
		}
		// A GET request sends its parameters in the address.
		if(eHttpMethod == EHttpMethodType.GET && !sparams.isEmpty())
			sURL += "?" + sparams;
		// The endpoint is recorded only when HTTPGet will accept the call, so a refused call
		// leaves the running operation's endpoint intact.
		if(m_eCompletionState != ECompletionState.InProgress)
			m_sAPIEndPoint = sEndPoint;
		return HTTPGet(sURL, sparams, eHttpMethod, EOPType.HTTPAPICALL, sOPTag);
	}

	/**
	 * Missing success or refresh_state flags read as false. Without a "type" the flags are still
	 * stored but the result stays INVALIDAPIPROTOCOL.
	 */
	public Slunc.EError OnAPIPayload(JSONObject jsonpayload)
	{
		Slunc.EError Result = Slunc.EError.INVALIDAPIPROTOCOL;

		if(jsonpayload != null)
		{
			m_bSuccess = jsonpayload.optBoolean("success");
			m_bRefresh = jsonpayload.optBoolean("refresh_state");
			String sobjtype = jsonpayload.optString("type");
			if(!sobjtype.isEmpty())
			{
				m_APIObject = Event.PObject.Create(sobjtype);
				Result = m_APIObject.Load(jsonpayload);
			}
		}

		return Result;
	}

	/**
	 * "ok" gives NOERR, or the payload's result when a payload is present. "nok" and any other
	 * status keep INVALIDAPIPROTOCOL; a non-empty "nok" message becomes the last error.
	 */
	public Slunc.EError OnAPIResponse(JSONObject jsobject)
	{
		Slunc.EError Result = Slunc.EError.INVALIDAPIPROTOCOL;

		if (EventViewActivity.s_bDebugLog)
			Log.d("My App", "Parsing JSON: " + jsobject);
		try
		{
			String sStatus = jsobject.optString("status");
			if (EventViewActivity.s_bDebugLog)
				Log.d("My App", "Status: " + sStatus);
			if (sStatus.equals("ok"))
			{
				Result = Slunc.EError.NOERR; // Even when no payload is present
				JSONObject jsonpayload = jsobject.optJSONObject("payload");
				if (jsonpayload != null)
				{
					Result = OnAPIPayload(jsonpayload);
				}
			} else if (sStatus.equals("nok"))
			{
				// getJSONObject throws when "error" is missing or is not an object, and the catch
				// below turns that into UNKNOWN.
				JSONObject jsonerror = jsobject.getJSONObject("error");
				if (jsonerror != null)
				{
					String scode = jsonerror.optString("code");
					String sError = jsonerror.optString("message");
					if (!sError.isEmpty()) m_sLastError = sError;
				}
			}
		}
		catch(Exception e)
		{
			Result = Slunc.EError.UNKNOWN;
			m_sLastError = e.getLocalizedMessage();
		}

		return Result;
	}

	/**
	 * Reports success; the bitmap is not kept on the instance.
	 */
	public Slunc.EError OnImageLoad(Bitmap image)
	{
		Slunc.EError Result = Slunc.EError.NOERR;

		return Result;
	}

	/**
	 * Reports success; the file is not kept on the instance.
	 */
	public Slunc.EError OnFileLoad(File file)
	{
		Slunc.EError Result = Slunc.EError.NOERR;

		return Result;
	}

	/**
	 * The tag is cleared only after every listener has run, so GetOPTag still works inside
	 * OnComplete.
	 */
	public void InvokeCompletionHandler(Slunc.EError eError)
	{
		int i;
		for(i=0;i<delegates.size();i++)
			delegates.get(i).OnComplete(this, eError);
		m_sOPTag = "";
	}

	/**
	 * Calls OnChange on each listener in the order they were added.
	 */
	public void InvokeChangeHandler()
	{
		int i;
		for(i=0;i<delegates.size();i++)
			delegates.get(i).OnChange(this);
	}

	public String TestAPIResponse()
	{
		String stestdata = "{\"status\" : \"ok\"}";
		return stestdata;
	}


	public EOPType GetOPType()
	{
		return m_eOPType;
	}

	ECompletionState GetCompletionState()
	{
		return m_eCompletionState;
	}

	/**
	 * Returns null unless the last operation was an API call.
	 */
	String GetAPIEndPoint()
	{
		String sResult = null;
		if(m_eOPType == EOPType.HTTPAPICALL) sResult = m_sAPIEndPoint;
		return sResult;
	}

	String GetOPTag()
	{
		return m_sOPTag;
	}

	EHttpMethodType GetHttpMethod()
	{
		return m_eHttpMethod;
	}

	String GetLastError()
	{
		return m_sLastError;
	}

	String GetBuildVersion()
	{
		return s_BuildVersion;
	}

	boolean GetRefresh()
	{
		return m_bRefresh;
	}

	boolean GetSuccess()
	{
		return m_bSuccess;
	}

	private class HTTPTask extends AsyncTask<Object, Void, Void>
	{
		HttpURLConnection urlConnection = null;
		Data owner = null;
		Slunc.EError resError = Slunc.EError.NOERR;
		JSONObject resJSONResult = null;
		Bitmap resImage = null;
		File resFile = null;

		/**
		 * Doubles the sample size while half the image still exceeds the limit. Example: 4000x3000
		 * against 1920 gives halves 2000 and 1500; 2000/1 > 1920 raises it to 2, then 1000 and 750
		 * fit, so it returns 2. An image already within bounds gets 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth)
			{

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth)
				{
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}

		@SuppressWarnings("finally")
		@Override
		protected Void doInBackground(Object... params)
		{
			try
			{
			    // params[0] must be the URL string and params[1] the owning Data.
			    owner = (Data)params[1];

				if(owner.m_eOPType == EOPType.HTTPAPICALL)
				{
					String sText;
					if(!owner.s_APIBaseURL.equals("test://"))
					{
						URL url = new URL((String) params[0]);
				        urlConnection = (HttpURLConnection) url.openConnection();
						if(owner.m_eHttpMethod == EHttpMethodType.GET)
							urlConnection.setRequestMethod("GET");
						else
							urlConnection.setRequestMethod("POST");
				        // Header names are APP_PREFIX followed by a fixed suffix, and the values
				        // come from the shared static fields.
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-apikey", s_APIKey);
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-os-provider", s_APIProvider);
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-device-token", s_APIUUID);
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-build-version", s_BuildVersion);
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-user-identity", s_UserID);
				        urlConnection.setRequestProperty(Config.self.C.APP_PREFIX + "-remotenotifications-token", s_RemoteNotificationsDeviceToken);
				        urlConnection.setDoInput(true);
				        // For POST the body must be written before getInputStream is called. An
				        // HTTP error status makes getInputStream throw, and the outer catch
				        // reports RESOURCENOTAVAILABLE.
				        if(owner.m_eHttpMethod == EHttpMethodType.POST)
				        {
				        	urlConnection.setDoOutput(true);

				        	OutputStream os = urlConnection.getOutputStream();
				        	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
				        	writer.write(owner.m_sParams);
				        	writer.flush();
				        	writer.close();
				        	os.close();
				        }
				        StringBuilder sb = new StringBuilder();
				        BufferedReader rd = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
				        String line = "";
				        while ((line = rd.readLine()) != null) sb.append(line);
				        // Lines are joined without separators, which is enough for JSON parsing.
				        sText = sb.toString();
					}
					else
					{
						sText = owner.TestAPIResponse();
					}
					try
					{
						resJSONResult = new JSONObject(sText);
						if (EventViewActivity.s_bDebugLog)
							Log.d("My App", resJSONResult.toString());
						if(resJSONResult == null) resError = Slunc.EError.INVALIDAPIPROTOCOL;
					}
					catch(Throwable e)
					{
						// resJSONResult stays null here, so onPostExecute skips OnAPIResponse and
						// passes this error to the listeners.
						resError = Slunc.EError.INVALIDAPIPROTOCOL;
						Log.e("My App", "Could not parse malformed JSON: \"" + sText + "\"");
				        owner.m_sLastError = e.getLocalizedMessage();
					}
				}
				else if(owner.m_eOPType == EOPType.HTTPIMAGE)
				{
					URL url = new URL((String) params[0]);
			        urlConnection = (HttpURLConnection) url.openConnection();

			        BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					// First pass only reads the image dimensions
					BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);

				    // The bounds pass has consumed the stream, so a fresh connection is opened for
				    // the real decode.
				    urlConnection.disconnect();

				    urlConnection = (HttpURLConnection) url.openConnection();

				    DisplayMetrics metrics = new DisplayMetrics();
					EventViewActivity.s_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// The longest screen side serves as both the width limit and the height limit.
					float maxsize = Math.max(metrics.widthPixels, metrics.heightPixels);
					options.inSampleSize = calculateInSampleSize(options, (int)maxsize, (int)maxsize);
				    options.inJustDecodeBounds = false;

				    Bitmap oimage = null;
				    // Retry with a larger sample size when decoding runs out of memory
				    while(oimage == null && options.inSampleSize <= 4)
				    {
				    	try
				    	{
							oimage = BitmapFactory.decodeStream(urlConnection.getInputStream(), null, options);

							if(oimage == null)
							{
								resError = Slunc.EError.RESOURCENOTAVAILABLE;
								break;
							}
							else
							{
								float iwidth = oimage.getWidth();
								float iheight = oimage.getHeight();
								if(metrics.widthPixels > 0 && metrics.heightPixels > 0)
								{
									maxsize = Math.max(metrics.widthPixels, metrics.heightPixels);

									// Example: a 3000x2000 bitmap on a 1920-pixel longest side
									// gives scale 1.5625, so it is scaled to 1920x1280.
									float scale = Math.max(iwidth / maxsize, iheight / maxsize);
									if(scale > 1.0f)
									{
										resImage = Bitmap.createScaledBitmap(oimage, (int) (iwidth / scale),
												(int) (iheight / scale), true);
										// Once the scaled copy exists, the full-size bitmap is
										// released.
										oimage.recycle();
									}
									else resImage = oimage;
								}
								else resImage = oimage;
							}
						} catch (OutOfMemoryError err)
						{
							options.inSampleSize *= 2;
							if (oimage != null) oimage.recycle();
							if (resImage != null) resImage.recycle();
							oimage = null;
							resImage = null;
							urlConnection.disconnect();
							urlConnection = (HttpURLConnection) url.openConnection();

							err.printStackTrace();
							// If the last allowed retry also fails, this error is the one
							// reported.
							resError = Slunc.EError.RESOURCENOTAVAILABLE;
							owner.m_sLastError = err.getLocalizedMessage();
						}

				    }
				}
				else if(owner.m_eOPType == EOPType.HTTPFILE)
				{
					URL url = new URL((String) params[0]);
			        urlConnection = (HttpURLConnection) url.openConnection();

			        // The URL's last path segment becomes the temp file's suffix in the external
			        // cache directory.
			        String fileName = Uri.parse((String) params[0]).getLastPathSegment();
					resFile = File.createTempFile(Config.self.C.APP_PREFIX, fileName, EventViewActivity.s_Activity.getExternalCacheDir());
					if (resFile != null)
					{
						resFile.deleteOnExit();
														// Download the file
						try (InputStream in = urlConnection.getInputStream();
							 FileOutputStream outs = new FileOutputStream(resFile))
						{
							int nDataSize = 0;
							byte data[] = new byte[65536];
							while((nDataSize = in.read(data)) != -1)
					    	{
								outs.write(data,0,nDataSize);
					    	}
						} catch (IOException err)
						{
							err.printStackTrace();
							resError = Slunc.EError.RESOURCENOTAVAILABLE;
							// After a failed copy, resFile is nulled so OnFileLoad is skipped and
							// the error is reported.
							resFile = null;
							owner.m_sLastError = err.getLocalizedMessage();
						}
					}
					else resError = Slunc.EError.RESOURCENOTAVAILABLE;
				}
				else
				{
					// Any other operation type reports UNKNOWN.
					resError = Slunc.EError.UNKNOWN;
					resFile = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				resError = Slunc.EError.RESOURCENOTAVAILABLE;
				resFile = null;
				owner.m_sLastError = e.getLocalizedMessage();
	        }
			finally
			{
				 // Disconnects whichever connection is current, including one reopened during an
				 // image retry.
				 if(urlConnection != null) urlConnection.disconnect();
		        urlConnection = null;
			}
	        return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The state is reset before the handlers run, so a listener can start the next
					// request from OnComplete.
					owner.m_eCompletionState = ECompletionState.Completed;
					// Each typed handler runs only when its result exists; otherwise the error
					// from the background work is passed on unchanged.
					if(owner.m_eOPType == EOPType.HTTPAPICALL && resJSONResult != null)
						resError = owner.OnAPIResponse(resJSONResult);
					if(owner.m_eOPType == EOPType.HTTPIMAGE && resImage != null)
						resError = owner.OnImageLoad(resImage);
					if(owner.m_eOPType == EOPType.HTTPFILE && resFile != null)
						resError = owner.OnFileLoad(resFile);
					owner.InvokeCompletionHandler(resError);
				}
			});
		}
	};
}
