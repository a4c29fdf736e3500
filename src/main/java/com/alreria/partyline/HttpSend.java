package com.alreria.partyline;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSend
{
        static boolean KISH_DEBUG = true;
        boolean KTALLOWLOGGING = false;
        Map<String, String> _additionalHeaders;
        Talk ourMain;
        List<Map<String, String>> items;
        Map<String, String> _items;
        Map<String, String> paramaters;
        byte[] body;
        int retryAttempts;
        TransactionAction _completionHandler;
        HttpURLConnection _request;
        boolean userCanceled;
        String url;
        Activity activity;
        File bodyFile;
        String bodyFilePath;
        String bodyFileName;
        String _url;
        Map<String, String> _parameters;
        boolean largeSend;
        HttpSend retainedSelf;
        HttpSend(Talk inMain)
        {
                ourMain = inMain;
                activity = ourMain.activity;
        }
        public static enum ServerFunctionCodes
        {
                SERVERNEWUSER,
                SERVERUPDATEACCOUNT,
                SERVERLOGIN,
                SERVERADDFRIENDS,
                SERVERDECREMENTFRIENDCREDITS,
                SERVERADDTIME,
		SERVERDEVICETOKEN,
		SERVERSENDMESSAGE,
                SERVERUPDATERATING,
                SERVERADDFRIEND,
                SERVERDELETEFRIEND,
                SERVERCONVERSATIONENDED,
                SERVERGETCONVERSATIONS,
                SERVERGETRATING,
		SERVERGETAVAILABLE,
                SERVERMAKEAVAILABLE,
                SERVERCHANGEBUSY
        }
        String _currentURL;
        boolean usePost;
        int savedRequest;
        URL requestUrl;
        protected void sendJson(final String givenUrl, final Map<String, String> data)
        {
                Thread t = new Thread(){
                    public void run(){
                        Looper.prepare(); //For Preparing Message Pool for the child Thread
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try {
                                json = (JSONObject)JsonUtils.toJson(data);
                                HttpPost post = new HttpPost(givenUrl);
                                StringEntity entity = new StringEntity( json.toString());
                                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                                post.setEntity(entity);

                                response = client.execute(post);
                                /*Checking response */
                                if(response!=null)
				{
                                        InputStream in = response.getEntity().getContent(); //Get the data in the entity
					processResponse(in);
                                }

                        } catch(Exception e) {
                                e.printStackTrace();
                                // no answer: the handler gets an empty map, as for a failed GET
                                if (ExecuteBlock != null) {
                                        ExecuteBlock.perform(new HashMap<String, String>());
                                        ExecuteBlock = null;
                                }
                        }
                        Looper.myLooper().quit(); //The answer is handled, so the thread and its message queue end
		}
	};

                    t.start();
        
        }

	private void processResponse(InputStream in)
	{
		boolean failedRead = false;
		if (in != null) 
		{
			BufferedReader streamReader = null;
			try {
				streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				failedRead = true;
				e.printStackTrace();
			}
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			try {
				while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);
			} catch (IOException e) {
				failedRead = true;
				e.printStackTrace();
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(responseStrBuilder.toString());
			} catch (JSONException e) {
				failedRead = true;
				e.printStackTrace();
			}
			Map<String, String> inJson = JsonUtils.fromJson(jsonObject);
			if (inJson.size() < 1) failedRead = true;
			if (failedRead && (retryAttempts-- > 0))
			{
                    tryRequest();
				return;
			}
			if (ExecuteBlock  != null) {
                    ExecuteBlock.perform(inJson);
                    ExecuteBlock = null;
			}
                
		}
	}

        private TransactionAction ExecuteBlock;
        public void startRequest(int type, Map<String, String> givenItems,
                        int givenRetryAttempts, TransactionAction completionHandler)
        {
                ExecuteBlock = completionHandler;
                startRequest(type, givenItems, givenRetryAttempts);

        }	
        public void startRequest(int type, Map<String, String> givenItems,
                        int givenRetryAttempts)
        {
                _items = givenItems;
                retryAttempts = givenRetryAttempts;
                _currentURL = ourMain.urlBase;
                usePost = false;
                savedRequest = type;
		
                ServerFunctionCodes function = ServerFunctionCodes.values()[type];
                switch (function){
                        case SERVERLOGIN:
                                _currentURL += "login";
                                break;
                        case SERVERGETCONVERSATIONS:
                                _currentURL += "getConversations";
                                break;
                        case SERVERCONVERSATIONENDED:
                                _currentURL += "conversationEnded";
                                break;
			case SERVERDEVICETOKEN:
				_currentURL += "deviceToken";
				break;
			case SERVERSENDMESSAGE:
				_currentURL += "sendMessage";
				break;			
                        case SERVERNEWUSER:
                                _currentURL += "newUser2";
				usePost = true;
                                break;
                        case SERVERUPDATEACCOUNT:
                                _currentURL += "updateAccount2";
				usePost = true;
                                break;		 	
                        case SERVERDELETEFRIEND:
                                _currentURL += "deleteFriend";
                                break;		 	
                        case SERVERUPDATERATING:
                                _currentURL += "updateRating";
                                break;
                        case SERVERGETAVAILABLE:
                                _currentURL += "getAvailable";
                                break;
			case SERVERADDFRIEND:
                                _currentURL += "addFriend";
                                break;	
			case SERVERMAKEAVAILABLE:
                                _currentURL += "makeAvailable";
                                break;
			case SERVERCHANGEBUSY:
                                _currentURL += "changeBusy";
                                break;                                
			case SERVERADDFRIENDS:
                                _currentURL += "addFriends";
                                break;	                                                                                          
                        case SERVERGETRATING:
                                _currentURL += "getRating";
                                break;
			 case SERVERADDTIME:
                                _currentURL += "addTime";
                                break;
			 case SERVERDECREMENTFRIENDCREDITS:
                                _currentURL += "decrementFriends";
                                break;	 	
                        default:
                                break;
                }
                tryRequest();
        }
        private void tryRequest()
        {
		
                if (!usePost)
                {
                        sendToURLGetMethod(_currentURL, _items, null, ExecuteBlock);
                }
                else
                        sendJson(_currentURL, _items);
        }
        boolean sendToURL(String givenUrl, List<Map<String, String>> givenItems, boolean givenLargeSend, boolean useJson, Map<String, String> additionalHeaders,  TransactionAction completionHandler)
        {
		_completionHandler = completionHandler;
		items = givenItems;
		url = givenUrl;
		largeSend = givenLargeSend;
		_additionalHeaders = additionalHeaders;
                retainedSelf = this;
		if(!useJson)
		{
                Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        startSend();
                        timer.cancel();
                    }
                },50);
		}
		else
		{
		     Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        startSendJson();
                        timer.cancel();
                    }
                },50);
		}
		return true;
        }

	
	boolean sendToURL(String givenUrl, Map<String, String> givenItems, boolean givenLargeSend, boolean useJson, Map<String, String> additionalHeaders,  TransactionAction handler)
	{
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		// each field becomes one name/value item of the body
		for (Map.Entry<String, String> entry : givenItems.entrySet())
		{
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", entry.getKey());
			item.put("value", entry.getValue());
			list.add(item);
		}
		return sendToURL(  givenUrl,  list,  givenLargeSend,  useJson,  additionalHeaders,   handler);
	}	
	

	public boolean sendToURLGetMethod(String givenUrl,Map<String, String> parameters, Map<String, String> additionalHeaders,   TransactionAction completionHandler)
	{
		_completionHandler = completionHandler;
		ExecuteBlock = _completionHandler;
		_parameters = parameters;
		_url = givenUrl;
		_additionalHeaders = additionalHeaders;
		new GetRequestTask().execute();
		return true;    
	}
	private class GetRequestTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void ... params) {

			startGetSend();
            return null;
		}
	}	
        void startSend()
        {

                URL postUrl;
                String boundary, contentType;
                if (!largeSend)
                        body = new byte[0];
                else
                {
                        File cacheDir = activity.getBaseContext().getCacheDir();
                        bodyFilePath = cacheDir.getPath() + "/" + "httpSend_temp_body_file";
                        bodyFilePath = subs_objective.getUniqueFile(bodyFilePath, ".bin", '\u0001');
                        bodyFile = new File(bodyFilePath);
                        writeToFile(bodyFile, "");
                }
                if (!largeSend || bodyFile.exists())
                        {
                                boundary = "------------0xKhTmLbOuNdArY";
                                contentType = "multipart/form-data; boundary=" + boundary;
                                // build the multipart body
                                for (Map<String, String> item : items)
                                {
                                        addData("\r\n--" + boundary + "\r\n");
                                        String fileName = item.get("fileName");
                                        String mimeType = item.get("mimeType");
                                        if (fileName != null)
                                        {
                                                addData("Content-Disposition: form-data; name=\"" + item.get("name") + "\"; filename=\"" + item.get("fileName") + "\"\r\n");
                                                if (mimeType != null && mimeType.length() > 0)
                                                        addData("Content-Type: " + item.get("mimeType") + "\r\n\r\n");
                                                else
                                                        addData("\r\n");
				
                                                String filePath = item.get("path");
                                                addData(filePath);
                                        }
                                        else
                                        {
                                                addData("Content-Disposition: form-data; name=\"" + item.get("name") + "\"\r\n");
                                                if (mimeType != null && mimeType.length() > 0)
                                                        addData("Content-Type: " + item.get("mimeType") + "\r\n\r\n");
                                                else
                                                        addData("\r\n");
                                                addData(item.get("value"));
                                        }
                                }
                                addData("\r\n--" + boundary + "--\r\n");
                                if (_url == null) _url = url;
                                postUrl=null;
                                try {
                                        postUrl = new URL(_url);
                                } catch (MalformedURLException e2) {
                                        e2.printStackTrace();
                                }
                                try {
                                        _request = (HttpURLConnection) postUrl.openConnection();
                                } catch (IOException e1) {
                                        e1.printStackTrace();
                                }
                                _request.setDoOutput(true);
                                _request.setRequestProperty("Content-Type",contentType);

                                try {
                                        _request.setRequestMethod("POST");
                                } catch (ProtocolException e) {
                                        e.printStackTrace();
                                }
                                if (_additionalHeaders != null)
                                        if (_additionalHeaders.size() > 0)
                                                for (Map.Entry<String, String> entry : _additionalHeaders.entrySet())
                                                {
                                                        String encodedKey = "";
                                                        String encodedValue = "";
                                                        try {
                                                                encodedKey =  URLEncoder.encode(entry.getKey(), "UTF-8");
                                                                encodedValue = URLEncoder.encode(entry.getValue(), "UTF-8");
                                                        } catch (UnsupportedEncodingException e) {
                                                                e.printStackTrace();
                                                        }			
                                                        _request.setRequestProperty(encodedKey,encodedValue);
                                                }
			
			
			
                                if (!largeSend)
                                {
                                        _request.setRequestProperty("Content-Length", ""+body.length);
                                        OutputStreamWriter bodyWriter;
                                        bodyWriter=null;
                                        try {
                                                bodyWriter = new OutputStreamWriter(_request.getOutputStream());
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }		 
                                        String bodyString = null;
                                        try {
                                                bodyString = (String)JsonUtils.toJson(new String(body));
                                        } catch (JSONException e) {
                                                e.printStackTrace();
                                        }
                                        if (bodyString.length() > 0)//write body 
                                        {
                                                try {
                                                        bodyWriter.write(bodyString);
                                                } catch (IOException e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                        try {
                                                bodyWriter.flush();//flush stream 
                                                bodyWriter.close();
                                        } catch (IOException e) {
				
                                                e.printStackTrace();
                                        }
                                }		
                                else
                                {
                                        long bodyLength = subs_objective.getFileLen(bodyFilePath, '\u0001');
			
                                        _request.setRequestProperty("Content-Length", ""+bodyLength);
			
                                        OutputStream bodyStream;
                                        bodyStream=null;
                                        InputStream inputStream=null;
                                        try {
                                                bodyStream = _request.getOutputStream();
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }

                                        try {
                                                inputStream = new FileInputStream(new File(bodyFilePath));
                                        } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                        }
                                        byte[] buffer = new byte[4096];
                                        try {
                                                int readCount;
                                                while( (readCount = inputStream.read( buffer )) != -1)
                                                {
                                                        bodyStream.write( buffer, 0, readCount );
                                                }
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }
                                        try {
                                                bodyStream.flush();//flush stream 
                                                bodyStream.close();
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }		
                                }
                                readAnswer();
                        }
                        else
                        {
                                logItem("httpSend: unable to create body file");
                                finished(new HashMap<String, String>());
                        }
		
        }
        void startSendJson()
        {
		
                URL postUrl;
                JsonWriter ourJson = null;
                if (!largeSend)
                        body = new byte[0];
                else
                {
                        ourJson = new JsonWriter(ourMain);
                        body = null;
                        File filesDir = activity.getBaseContext().getFilesDir();
                        bodyFileName = subs_objective.getUniqueFile("httpSend_temp_body_file", ".bin", '\u0001');
                        bodyFilePath = filesDir.getPath() + "/"+ bodyFileName;
                        if (!ourJson.startFileWithPath(bodyFileName , false))
                        {
                                logItem("httpSend: unable to create json body file");
                                finished(new HashMap<String, String>());
                                return ;
                        }
                        ourJson.startSectionisDictionary(true);
                }
                Map<String, Object> jsonDict = new HashMap<String, Object>();
                for (Map<String, String> item : items)
                {
                        if (item.get("fileName") != null)
                        {
                                String fileString = subs_objective.encodeBase64WithData(dataWithContentsOfFile(item.get("path")).array());
                                Map<String, String> fileDict = new HashMap<String, String>();
                                fileDict.put("fileName", item.get("fileName"));
                                fileDict.put("mimeType", item.get("mimeType"));
                                fileDict.put("fileData", fileString);
				
                                if (ourJson != null)
                                        ourJson.addDictionaryItemWithName(item.get("name"), fileDict);
                                else
                                        jsonDict.put(item.get("name"), fileDict);
                        }
                        else
                        {
                                if (ourJson != null)
                                        ourJson.addDictionaryItemWithName(item.get("name"), item.get("value"));
                                else
                                        jsonDict.put(item.get("name"), item.get("value"));
                        }
                }
                String jsonData = null;
                if (ourJson != null)
                {
                        ourJson.endSection();
                        ourJson.endFile();
                }
                else
                {
                        try {
                                jsonData = JsonUtils.toJson(jsonDict).toString();
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        if (jsonData.length() < 1)
                        {
				
                                logItem("httpSend: unable to serialize json 2");
                                finished(new HashMap<String, String>());
                                return;
                        }
			
                        byte[] jsonBytes = jsonData.getBytes();
                        byte[] newBody = new byte[body.length + jsonBytes.length];
                        System.arraycopy(body, 0, newBody, 0, body.length);
                        System.arraycopy(jsonBytes, 0, newBody, body.length, jsonBytes.length);
			
                        body  = newBody;
                }
		
                if (_url == null) _url = url;
                postUrl=null;
                try {
                        postUrl = new URL(_url);
                } catch (MalformedURLException e2) {
                        e2.printStackTrace();
                }
                try {
                        _request = (HttpURLConnection) postUrl.openConnection();
                } catch (IOException e1) {
                        e1.printStackTrace();
                }
                try {
                        _request.setDoOutput(true);     
                        _request.setRequestProperty("Accept", "application/json");
                        _request.setRequestProperty("Content-Type","application/json");
                        _request.setRequestMethod("POST");
		
                } catch (ProtocolException e) {
			
                        e.printStackTrace();
                }
	
		
                if (_additionalHeaders != null)
                        if (_additionalHeaders.size() > 0)
                                for (Map.Entry<String, String> entry : _additionalHeaders.entrySet())
                                {
                                        String encodedKey = "";
                                        String encodedValue = "";
                                        try {
                                                encodedKey =  URLEncoder.encode(entry.getKey(), "UTF-8");
                                                encodedValue = URLEncoder.encode(entry.getValue(), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                        }			
                                        _request.setRequestProperty(encodedKey,encodedValue);
                                }


                if (!largeSend)
                {
                        _request.setRequestProperty("Content-Length", ""+body.length);
                        OutputStreamWriter bodyWriter;
                        bodyWriter=null;
                        try {
                                bodyWriter = new OutputStreamWriter(_request.getOutputStream());
                        } catch (IOException e) {
                                e.printStackTrace();
                        }		 
                        String bodyString = null;
                        try {
                                bodyString = (String)JsonUtils.toJson(new String(body));
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        if (bodyString.length() > 0)//write body 
                        {
                                try {
                                        bodyWriter.write(bodyString);
                                        bodyWriter.flush();//flush stream 
                                        bodyWriter.close();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }		
                else
                {
                        long bodyLength = subs_objective.getFileLen(bodyFilePath, '\u0001');
			
                        _request.setRequestProperty("Content-Length", ""+bodyLength);
			
                        OutputStream bodyStream;
                        bodyStream=null;
                        InputStream inputStream=null;
                        try {
                                bodyStream = _request.getOutputStream();
                        } catch (IOException e) {
                                e.printStackTrace();
                        }

                        try {
                                inputStream = new FileInputStream(new File(bodyFilePath));
                        } catch (FileNotFoundException e) {
                                e.printStackTrace();
                        }
                        byte[] buffer = new byte[2048];
                        try {
                                int readCount;
                                while( (readCount = inputStream.read( buffer )) != -1)
                                {
                                        bodyStream.write( buffer, 0, readCount );
                                }
				
                                bodyStream.flush();//flush stream 
                                bodyStream.close();
				
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
			
                }
                if (ourJson != null)
                        ourJson.cleanUp();
		readAnswer();
        }
        private ByteBuffer dataWithContentsOfFile(String path) {
                return null;
        }
	
	
        public void startGetSend()
        {
                String paramString = "";
                if (_parameters.size() > 0)
                        paramString = paramString +"?";
                boolean firstDone = false;
                String encodedKey = ""; 
                String encodedValue = ""; 
                for (Map.Entry<String, String> entry : _parameters.entrySet())
                {
                        encodedKey = "";
                        encodedValue = "";
                        if (entry != null)
                        {
                                try {
                                        if (entry.getKey() != null)
                                        {
                                                encodedKey = URLEncoder.encode(entry.getKey(), "UTF-8");
                                                if (entry.getValue() != null)
                                                        encodedValue = URLEncoder.encode(entry.getValue(), "UTF-8");
                                        }
                                } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                }
                                // only pairs with both key and value are sent
                                if ((entry.getKey() != null) & (entry.getValue() != null))
                                {
                                        if (!firstDone) firstDone = true;
                                        else paramString = paramString+"&";
			
                                        paramString =  paramString+ encodedKey +"="+ encodedValue;
                                }
                        }
                }
                if (_url == null) _url = url;
                _url = _url+paramString;
                logItem("httpSend - sending GET request to URL: " + _url);
		
                try {
                        requestUrl = new URL(_url);
                } catch (MalformedURLException e2) {
                        e2.printStackTrace();
                }
                HttpURLConnection urlConnection = null;
                try {
                        urlConnection = (HttpURLConnection) requestUrl.openConnection();
                } catch (IOException e1) {
                        e1.printStackTrace();
                }
	
                if (_additionalHeaders != null)
                        if (_additionalHeaders.size() > 0)
                                for (Map.Entry<String, String> entry : _additionalHeaders.entrySet())
                                {
                                        encodedKey = "";
                                        encodedValue = "";
                                        try {
                                                encodedKey =  URLEncoder.encode(entry.getKey(), "UTF-8");
                                                encodedValue = URLEncoder.encode(entry.getValue(), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                        }			
                                        urlConnection.setRequestProperty(encodedKey,encodedValue);
                                }
                InputStream in;
                try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (IOException e) {
                        e.printStackTrace();
			
                        Map<String, String> emptyResult = new HashMap<String, String>();
                        if (ExecuteBlock  != null) {
                                ExecuteBlock.perform(emptyResult);
                                ExecuteBlock = null;
                        }
                        return;
                }
		processResponse(in);
        try {
            urlConnection.getResponseCode();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
       finally 
        {
            urlConnection.disconnect();
        }
        }
	
	
	
        void addData(String data)
        {
                if (largeSend)
                        writeToFile(bodyFile, data);
                else
                {
		
                        byte[] dataBytes = data.getBytes();
			
                        byte[] newBody = new byte[body.length + dataBytes.length];
                        System.arraycopy(body, 0, newBody, 0, body.length);
                        System.arraycopy(dataBytes, 0, newBody, body.length, dataBytes.length);
			
                        body  = newBody;
                }
        
        }
        public boolean writeToFile(File file, String data) 
        {

                try 
                {
                        FileOutputStream fos = new FileOutputStream(file, true);
                        OutputStreamWriter out =  new OutputStreamWriter(fos);


                        out.write(data);

                        out.close();
                        return true;

                } catch (IOException e) {

                        e.printStackTrace();
                        System.out.println("-----problem in writeToFile()--------");
                        return false;
                }
        }

	
        // hands the server's answer to the sent body on to finished; a failed request gives an empty map
        void readAnswer()
        {
                ExecuteBlock = new TransactionAction()
                {
                        public void perform(Map<String, String> result)
                        {
                                finished(result);
                        }
                };
                try {
                        processResponse(_request.getInputStream());
                } catch (IOException e) {
                        e.printStackTrace();
                        finished(new HashMap<String, String>());
                }
        }

        void finished(Map<String, String> result)
        {
                if (!userCanceled)
                        if (_completionHandler != null)
                                _completionHandler.perform(result);
		
                if (bodyFilePath != null && bodyFilePath.length() > 0)
                {
                        File file = new File(bodyFilePath);
                        if (file.exists())
                                file.delete();
                }
                bodyFilePath = null;
                _completionHandler = null;
                retainedSelf = null;
        }
        void logItem(String item)
        {
                if (KTALLOWLOGGING)
                        Log.e("httpsend", item);
        }
	
}
