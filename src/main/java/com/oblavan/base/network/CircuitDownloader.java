/*
 * Downloads a circuit's XML description from the server, parses it with CircuitXMLHandler, then
 * fetches every listed file into a temporary directory and finally swaps that directory in for the
 * installed one. Installed files whose MD5 matches are copied rather than downloaded. reParseXML
 * instead rebuilds the circuit from the already installed circuit.xml without any network access.
 * asyncCircuitDownload drives either path through an AsyncTask, whose background step chooses
 * restore, reparse or download, and whose UI step shows a message and hands the result to the
 * ResultCircuit delegate. The fields error, downloadXmlState, downloadFilesState and
 * downloadFilesCount record outcome and progress and are read back through the getters.
 */
package com.oblavan.base.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.WaitingView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.FilesMD5Manager;

import common.utils.Debug;
import common.utils.Files;
import common.utils.eventLogger.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.openudid.OpenUDID_manager;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CircuitDownloader {
	/**
	 * Receives the finished circuit, or null when nothing could be loaded. It is invoked from
	 * downloadResult, which runs on the UI thread from onPostExecute or from an alert button.
	 */
	public interface ResultCircuit {
        void resultCircuit(Circuit circuit);
    }
	
	/**
	 * download appends an extra "/" and then the raw file name listed in the circuit XML.
	 */
	public static String serverBaseUrlString = "http://console.circuits.example/upload/";
	/**
	 * download appends the id, test, os, osversion, device and deviceid query parameters to this
	 * prefix.
	 */
	public static String serverCircuitBaseUrlString = "http://console.circuits.example/special/circuit.php?";
	
	private Context context;
	private int circuitID;
	private int test;
	/**
	 * Stage reached by download: 1 request started, 2 XML fetched, 3 XML accepted, 4 XML saved, 5
	 * files fetched, 6 installed. It is not reset at the start of a download, so after a failure
	 * it keeps the last stage reached.
	 */
	private int downloadXmlState;
	private int downloadFilesState;
	/**
	 * Stays at -1 until a downloaded XML has passed its checks. downloadFilesState is the loop
	 * index over that list and is reused by the MD5 pass.
	 */
	private int downloadFilesCount;
	/**
	 * 0 means success, 1 a generic failure, 2 an XML format that is too new, and 3 a finished
	 * race, whose text is stored in errorDetail. Because the catch blocks only write 1 when the
	 * value is still 0, codes 2 and 3 survive the exception thrown right after them.
	 */
	private int error;
	private String errorDetail = null;
	private Circuit circuit = null;
	/**
	 * When positive, downloadResult copies it onto the result's controller. asyncCircuitDownload
	 * may replace it with the id stored in a saved circuit.
	 */
	private int fromPlayerId;
	private ResultCircuit delegate;
	
	/**
	 * Only stores the arguments. No work happens until download, reParseXML or
	 * asyncCircuitDownload is called.
	 */
	public CircuitDownloader(Context context, int Id, int test, int f3PlayerId) {
		this.context = context;
		this.test = test;
		this.circuitID = Id;
		this.downloadXmlState = 0;
		this.downloadFilesState = 0;
		this.downloadFilesCount = -1;
		this.error = 0;	
		
		fromPlayerId = f3PlayerId;
	}
	
	/**
	 * Created by showWaitingDialog and cleared by the runnables posted at the end of download and
	 * reParseXML. The progress updates reach the bar through waitingView.
	 */
	Dialog waitingDialog = null;
	WaitingView waitingView = null;
	
	/**
	 * Rejects names whose canonical path leaves directory/files. For example, "../circuit.xml"
	 * resolves to directory/circuit.xml, which lacks the ".../files/" prefix, so an IOException
	 * aborts the whole operation. The trailing separator keeps a sibling such as "files2/x" from
	 * matching.
	 */
	private static File circuitFile(File directory, String fileName) throws IOException {
		File filesDirectory = new File(directory, "files");
		File file = new File(directory, "files/" + fileName);
		String filesPath = filesDirectory.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(filesPath)) {
			throw new IOException("Invalid file name in circuit: " + fileName);
		}
		return file;
	}
	
	/**
	 * Must run on the UI thread, so callers post it with runOnUiThread. The dialog fills the
	 * screen and cannot be cancelled, and its dismiss and cancel listeners do nothing.
	 */
	protected void showWaitingDialog(final Activity activity, String message) {
		waitingView = new WaitingView(activity, message, Settings.getDrawableOrNull("jdp_downloadbgimage"), Settings.getDrawableOrNull("jdp_downloadfrontimage"));
		waitingDialog = new Dialog(activity);	
		waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		waitingDialog.setContentView(waitingView);  
		Window window = waitingDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		waitingDialog.setTitle(null);
		waitingDialog.setCancelable(false);
		waitingDialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});

		waitingDialog.show();	
		
	}
	
	/**
	 * Reads circuit<ID>/circuit.xml from private storage. A null activity means no dialog is
	 * shown. When save is true, the parsed circuit is persisted through Settings. A failure sets
	 * error to 1 and leaves the circuit field at its previous value.
	 */
	public void reParseXML(boolean save, final Activity activity) {		
		this.error = 0;
		
		try {
			if (activity!=null) {
				activity.runOnUiThread(new Runnable() {  
					@Override
					public void run() {  
						showWaitingDialog(activity, Settings.getString("jdp_Wait"));
					}  
				});  
			}
			
			String baseDirectoryString = "circuit" + this.circuitID;			
			File baseDirectory = context.getFileStreamPath(baseDirectoryString);
						
			// local file
			File subDirectory = new File(baseDirectory, "circuit.xml");

			// read xml file
			StringBuffer fileData = new StringBuffer(10000);
			// The whole file is loaded into memory before parsing.
			BufferedReader reader = new BufferedReader(new FileReader(subDirectory));
			try {
				char[] buf = new char[1024];
				int numRead=0;
				while((numRead=reader.read(buf)) != -1){
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
					buf = new char[1024];
				}
			} finally {
				reader.close();
			}
			
			String xml = fileData.toString();

    		/* Get a SAXParser from the SAXPArserFactory. */
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		SAXParser sp = spf.newSAXParser();
    		/* Get the XMLReader of the SAXParser we created. */
    		XMLReader xr = sp.getXMLReader();
    		/* Do not resolve external entities, where the parser allows it. */
    		try {
    			// SAXNotRecognizedException and SAXNotSupportedException both extend SAXException,
    			// so a parser lacking either feature still parses with its defaults.
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		} catch (SAXException e) {
    			// feature not supported by this parser
    		}
    		/* Create a new ContentHandler and apply it to the XML-Reader*/
    		CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
    		xr.setContentHandler(circuitXMLHandler);
    		/* Parse the xml-data. */ 
			xr.parse(new InputSource(new StringReader(xml)));
			/* Parsing has finished. */
			this.circuit = circuitXMLHandler.circuit;
 			if (save) {
 				Settings.getInstance().saveCircuit(circuit);
			}
        }
        catch(Exception e) {
        	// Keeps any more specific code that was set before the exception.
        	if (this.error==0) {
        		this.error=1;
        	}
        	Debug.error("DOWNLOAD",""+e);
            e.printStackTrace();
        }
		// Posted after success or failure alike, so the waiting dialog is removed in both cases.
		if (activity!=null) {
			activity.runOnUiThread(new Runnable() {  
				@Override
				public void run()  
				{  
					if (waitingDialog!=null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}			
					waitingDialog = null;
					waitingView = null;
				}  
			}); 
		}
	}
	
	/**
	 * Performs blocking network and file work on the calling thread and posts UI work through
	 * activity, which must be non-null. The steps run in this order: fetch the XML, check it, save
	 * it to the temp directory, fetch the files, replace the installed directory, record the MD5s,
	 * then notify Settings. The partial wake lock keeps the CPU running throughout.
	 */
	public void download(final Activity activity) {		
		this.error = 0;
		PowerManager powerManager = (PowerManager) Settings.getInstance().applicationContext.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wakeLock.acquire();
		
		try {
			activity.runOnUiThread(new Runnable() {  
				@Override
				public void run() {  
					showWaitingDialog(activity, Settings.getString("jdp_Downloading") + "\n" + Settings.getString("jdp_LongOperation"));
				}  
			});
			
			HttpClient  httpClient = new DefaultHttpClient();
			
			// Everything is written under tmp_circuit<ID>, so the installed circuit<ID> stays
			// untouched until every file has been copied.
			String tmpBaseDirectoryString = "tmp_circuit" + this.circuitID;
			File tmpBaseDirectory = context.getFileStreamPath(tmpBaseDirectoryString);
			if (!tmpBaseDirectory.exists()) {
				tmpBaseDirectory.mkdir();
			}
			
            // if folder does not exist, create it
            File subDirectory = new File(tmpBaseDirectory, "files");
            if (!subDirectory.exists()) {
            	subDirectory.mkdirs();
			}
            
            this.downloadXmlState = 1;
			// For example, id 42, test 0, SDK 19 and model "Nexus 5" give
			// "id=42&test=0&os=1&osversion=19&device=Nexus+5&deviceid=..." because URLEncoder
			// encodes a space as '+'.
			String urlParameters = "";
			urlParameters = urlParameters + "id=" + this.circuitID;
			urlParameters = urlParameters + "&";
			if (test==1)
				urlParameters = urlParameters + "test=1";
			else 
				urlParameters = urlParameters + "test=0";
			urlParameters = urlParameters + "&";
			urlParameters = urlParameters + "os=1";
			urlParameters = urlParameters + "&";
			urlParameters = urlParameters + "osversion=" + Build.VERSION.SDK_INT;
			urlParameters = urlParameters + "&";
			String device = Build.MODEL;
			if (device==null)
				device = "null";
			urlParameters = urlParameters + "device=" + URLEncoder.encode(device, "UTF-8");
			urlParameters = urlParameters + "&";
			String deviceID = OpenUDID_manager.getOpenUDID(); 
			urlParameters = urlParameters + "deviceid=" + URLEncoder.encode(deviceID, "UTF-8");
						
			HttpGet httpGet = new HttpGet(serverCircuitBaseUrlString+urlParameters);
			httpGet.addHeader("Cache-Control", "no-cache"); 
			// read xml file
			StringBuffer fileData = new StringBuffer(10000);
			BufferedReader reader = null;
			try {
				// The response body is read completely into fileData as UTF-8 text.
				HttpResponse response = httpClient.execute(httpGet);
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				char[] buf = new char[1024];
				int numRead=0;
				while((numRead=reader.read(buf)) != -1){
					String readData = String.valueOf(buf, 0, numRead);
					fileData.append(readData);
					buf = new char[1024];
				}
			} finally {
				try {
					if (reader!=null) {
						reader.close();
					}
				} finally {
					// The nested finally shuts the connection manager down even when closing the
					// reader throws.
					httpClient.getConnectionManager().shutdown();
				}
			}
			
			String xml = fileData.toString();
			
           
			this.downloadXmlState = 2;

    		/* Get a SAXParser from the SAXPArserFactory. */
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		SAXParser sp = spf.newSAXParser();

    		/* Get the XMLReader of the SAXParser we created. */
    		XMLReader xr = sp.getXMLReader();
    		/* Do not resolve external entities, where the parser allows it. */
    		try {
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		} catch (SAXException e) {
    			// feature not supported by this parser
    		}
    		/* Create a new ContentHandler and apply it to the XML-Reader*/
    		CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
    		xr.setContentHandler(circuitXMLHandler);

    		/* Parse the xml-data from our URL. */ 
			xr.parse(new InputSource(new StringReader(xml)));
			/* Parsing has finished. */
			this.circuit = circuitXMLHandler.circuit;
			
			// Both checks run before anything is written. The error code is set before the throw
			// so the catch block keeps it, and the race-over text goes to errorDetail for
			// onPostExecute.
			if (this.circuit.controller.isRaceOver()) {
				this.error = 3;
				this.errorDetail = this.circuit.controller.getRaceOverText();
				throw new Exception("Can't download this circuit (id=" + this.circuit.ID + "), the race is over.");				
			} else if (this.circuit.formatVersion > Settings.XML_MAX_FORMAT_VERSION) {
            	this.error = 2;
				throw new Exception("Can't download this circuit (id=" + this.circuit.ID + "), its xml format is " + this.circuit.formatVersion + " and must be <= 25");
            } else {
				this.downloadXmlState = 3;
            	
            	
				// local file
	            subDirectory = new File(tmpBaseDirectory, "circuit.xml");
				
				FileOutputStream xmlOutput = new FileOutputStream (subDirectory);
				try {
					// String.getBytes uses the platform default charset, which on Android is
					// UTF-8.
					xmlOutput.write(xml.getBytes());
				} finally {
					xmlOutput.close();
				}
				
	            this.downloadXmlState = 4;
            
	            this.downloadFilesCount = circuit.fileDownloads.size();
		        activity.runOnUiThread(new Runnable() {  
					@Override
					public void run()  
					{  
						// This runnable was posted after the one that shows the dialog, and the UI
						// thread runs them in order, so waitingView is already set.
						waitingView.setProgressBarProgress(0);
						waitingView.setProgressBarMax(downloadFilesCount);
					}  
				});  

	            
	            URL url;
	            
	    		
	            String baseDirectoryString = "circuit" + this.circuitID;			
	            File baseDirectory = context.getFileStreamPath(baseDirectoryString);
	            
	            this.downloadFilesState = 0;
	            // The field itself is the loop counter, so getDownloadFilesState reports which
	            // entry is in progress.
	            for (this.downloadFilesState=0; this.downloadFilesState<this.downloadFilesCount; this.downloadFilesState++) {
	            		
	            	String fileName = this.circuit.fileDownloads.get(this.downloadFilesState);
	            		
	            	String md5 = null;
	            	if (fileName.length()>0) {
	            		// The MD5 list may be shorter than the file list. An entry without an MD5
	            		// is always downloaded.
	            		if (this.circuit.fileDownloadsMD5.size()>this.downloadFilesState) {
	            			md5 = this.circuit.fileDownloadsMD5.get(this.downloadFilesState);
	            		}
	            		
	            		// reuse the installed file when its md5 matches
	            		InputStream in = null;
	            		if (md5!=null) {
	            			// A cached MD5 from FilesMD5Manager is used first, and Files.md5 is
	            			// computed only when none is stored. If the computation fails,
	            			// currentMD5 stays null and the file is downloaded.
	            			File currentFile = circuitFile(baseDirectory, fileName);
	            			if (currentFile.exists()) {
	            				String currentMD5 = FilesMD5Manager.getInstance().getMD5(currentFile.getPath(), this.circuit.ID);
	            				if (currentMD5==null) {
	            					try {
	            						currentMD5 = Files.md5(currentFile);	
	            					} catch (Exception e) {
	            						
									}
	            				}
	            				// On a match the installed copy is streamed into the temp tree,
	            				// because the old directory is deleted later.
	            				if (null!=currentMD5  && currentMD5.equalsIgnoreCase(md5)) {
	            					in = new FileInputStream(currentFile);
	            				}
	            			}
	            		}
	            			
	            		// The name is validated again against the temp directory. Names containing
	            		// subfolders need their parent directories created.
	            		File file = circuitFile(tmpBaseDirectory, fileName);
	            		
	            		File parent = file.getParentFile();
	            		if (!parent.exists()) {
	            			parent.mkdirs();
	            		}	
	            		
	            		if (in==null) {
		            		// The file name is appended without URL encoding.
		            		url = new URL(serverBaseUrlString+"/"+fileName);
		            		URLConnection uc = url.openConnection();
		            		uc.setUseCaches(false);
		            		uc.addRequestProperty("Cache-Control", "no-cache"); 
	            			in = uc.getInputStream();
	            		}
	            			
	    				FileOutputStream fileOutput = null;
	    				try {
	    					fileOutput = new FileOutputStream (file);
	
	    					byte[] buffer = new byte[1024];
	    					int len;
	
	    					// Copies until read returns -1. The same loop handles both the local
	    					// and the remote stream.
	    					while ((len = in.read(buffer)) > 0){
	    						fileOutput.write(buffer, 0, len);
	    					}
	
	    					fileOutput.flush();
	    				} finally {
	    					// The input is closed first, and the inner finally still closes the
	    					// output if closing the input throws.
	    					try {
	    						in.close();
	    					} finally {
	    						if (fileOutput!=null) {
	    							fileOutput.close();
	    						}
	    					}
	    				}
	    				
	    				// A final copy is captured because the field keeps advancing before the
	    				// posted runnable executes. Using index + 1 means skipped empty names are
	    				// reflected by the next update.
	    				final int downloadCountState = this.downloadFilesState+1;
				        activity.runOnUiThread(new Runnable() {  
							@Override
							public void run()   
							{  
								waitingView.setProgressBarProgress(downloadCountState);
							}  
						}); 
	            	}
	            }
	            
	    		this.downloadXmlState = 5;
	    		
	    		// The old installed directory is deleted and the temp directory is renamed into
	    		// its place.
	    		Files.deleteDirectory(baseDirectory);
	    		tmpBaseDirectory.renameTo(baseDirectory);
	    		
	    		
	    		// This pass runs after the rename, so each MD5 is recorded against its final path
	    		// under circuit<ID>. Only entries that have an expected MD5 and an existing file
	    		// are recorded.
	    		for (this.downloadFilesState=0; this.downloadFilesState<this.downloadFilesCount; this.downloadFilesState++) {
            		
	            	String fileName = this.circuit.fileDownloads.get(this.downloadFilesState);
	            	
	            	if (fileName.length()>0) {
	            		String md5 = null;
	            		if (this.circuit.fileDownloadsMD5.size()>this.downloadFilesState) {
	            			md5 = this.circuit.fileDownloadsMD5.get(this.downloadFilesState);
	            		}
	            		
	            		if (md5!=null) {
	            			File currentFile = circuitFile(baseDirectory, fileName);
	            			if (currentFile.exists()) {
	            				FilesMD5Manager.getInstance().setMD5(md5, currentFile.getPath(), this.circuit.ID);
	            			}
	            		}
	            	}
	            }
	            
	    		this.downloadXmlState = 6;
				
				// Reached only when every earlier step succeeded. Any exception skips it, leaving
				// error nonzero even though the circuit field may already be set.
				Settings.getInstance().circuitDownloaded(this.circuit);
			}

        }
        catch(Exception e) {
			e.printStackTrace();
			// Reported silently through ACRA and logged. error becomes 1 unless 2 or 3 was already
			// set.
			ErrorReporter.getInstance().handleSilentException(e);
        	if (this.error==0) {
        		this.error=1;
        	}
        	Debug.error("DOWNLOAD",""+e);
            e.printStackTrace();
        }
		// Dismissal is posted on success and on failure before the wake lock is released.
		activity.runOnUiThread(new Runnable() {  
			@Override
			public void run()   
			{  
				if (waitingDialog!=null && waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				waitingDialog = null;
				waitingView = null;
			}  
		});
		
		wakeLock.release();
	}
	
	/**
	 * After download or reParseXML, 0 means success. DownloadCircuitTask uses this to decide
	 * whether getCircuit is returned.
	 */
	public int getError() {
		return error;
	}
	
	public int getDownloadXmlState() {
		return downloadXmlState;
	}
	
	public int getDownloadFilesState() {
		return downloadFilesState;
	}
	
	public int getDownloadFilesCount() {
		return downloadFilesCount;
	}
	
	public Circuit getCircuit() {
		return this.circuit;
	}
	
	/**
	 * Reads the stored circuit on the calling thread only to pick up a positive player id, which
	 * then overrides the constructor's. A type of 0 restores if possible and otherwise downloads,
	 * 1 always downloads, and 2 reparses the installed XML.
	 */
	public void asyncCircuitDownload(Activity activity, int type, ResultCircuit delegate) {
		Circuit loadedCircuit = Settings.getInstance().loadCircuit(circuitID, activity);
		if (loadedCircuit!=null) {
			if (loadedCircuit.controller.f3PlayerId>0) {
				this.fromPlayerId = loadedCircuit.controller.f3PlayerId;
			}
		}
		
		this.delegate = delegate;
		new DownloadCircuitTask(activity, type).execute();
	}
	
	/**
	 * result may be null, in which case the delegate receives null and no player id is written.
	 */
	private void downloadResult(Circuit result) {
		if (this.delegate!=null) {
			
			if (this.fromPlayerId>0 && result!=null) {
				result.controller.f3PlayerId = this.fromPlayerId;
			}
			
			this.delegate.resultCircuit(result);
		}
	}
		
    private class DownloadCircuitTask extends AsyncTask<Integer, Integer, Circuit> {
    	
    	private Activity activity;
    	private int installerType;
    	private boolean update = false;
	    
    	/**
    	 * Any type other than 0, 1 or 2 leaves installerType at its default of 0. update becomes
    	 * true for a circuit that is already owned and downloaded, which changes the wording of
    	 * the messages.
    	 */
    	public DownloadCircuitTask(Activity activity, int type) {    
    		this.activity = activity;
    		if (type==0) {
    			if (Settings.getInstance().canRestoreCircuit(circuitID)) {
    				installerType = 0;
    			}
    			else {
    				installerType = 1;
    			}
    		}
    		else if (type==1) {
    			installerType = 1;	
    		}
    		else if (type==2) {
    			installerType = 2;
    		}
    		
    		update = false;
	        if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuitID)) {
	        	update = true;
	        }
    	}
    	
        @Override
        protected void onPreExecute() {
        }
    	
		@Override
		protected Circuit doInBackground(Integer... params) {
				// With installerType 0, a failed restore returns null and falls through to
				// download, because only type 2 reparses. The result is non-null only when
				// getError() returns 0.
				Circuit result = null;
					
				if (installerType==0) {
					result = Settings.getInstance().loadCircuit(circuitID);
				}
				if (result==null) {
					if (installerType==2) {
						reParseXML(true, this.activity);
					}
					else {
						download(this.activity);
					}
					if (getError()==0) {
						result = getCircuit();
					}
				}
				
			return result;	
		}
			
		/**
		 * On failure, error 2 asks for an app update with wording that depends on update, error 3
		 * shows the race-over text, and any other code logs an event and shows an unavailable
		 * message. On success, a message appears only when a download replaced an existing
		 * circuit. With no message, the delegate is called at once.
		 */
		protected void onPostExecute(final Circuit result) {
			String inform = null;
			if (result==null) {
				int error = getError();
				if (error==2) {
					if (this.update) {
						inform = Settings.getString("jdp_UpdateApp2");
					}
					else { 
						inform = Settings.getString("jdp_UpdateApp");
					}
				}				
				else if (error==3) {
					inform = errorDetail;
				}
				else {
					EventLogger.getInstance().addEvent("Download failed " + circuitID);
					inform = Settings.getString("jdp_CircuitUnavailable");
				}
			}
			else {
				if (installerType==1 && this.update) {
					inform = Settings.getString("jdp_CircuitInstalledUpdate");	
				}
			}
					
			if (inform!=null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setMessage(inform).setCancelable(true);
						
				boolean canRetry = false;
				// This error is the downloader's field, because the local variable belongs to the
				// earlier block. A retry is offered only for a generic failure and only when the
				// AppManager flag is set.
				if (error==1) {
					if (AppManager.PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED) {
						canRetry = true;
					}
				}
						
				if (canRetry) {
					builder.setPositiveButton(Settings.getString("jdp_Retry"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Starts a new task on the same downloader with the same
							// installerType. The delegate is not called until that task or a later
							// Cancel delivers a result.
							new DownloadCircuitTask(DownloadCircuitTask.this.activity, DownloadCircuitTask.this.installerType).execute();
						}});
					builder.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							downloadResult(result);
						}});
				}
				else {
					builder.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							downloadResult(result);
						}});
				}
				AlertDialog alert = builder.create();
				// Because the alert cannot be cancelled, the user must press a button, and each
				// button either retries or calls downloadResult.
				alert.setCancelable(false);
				alert.show();
			}
			else {
				downloadResult(result);
			}
		}
			    
	}
}
