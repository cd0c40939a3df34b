/*
 * Runs one HTTP GET or POST per Perform call on an AsyncTask background thread and leaves the
 * outcome in package-visible fields for other code to poll. Perform copies its arguments into
 * fields, marks the status as connecting and starts RogueHttpClientTask. doInBackground builds the
 * request, streams the body into a growing byte buffer, a file or both, and records HTTP status,
 * headers and an error code. onPostExecute then publishes the final status on the main thread.
 * Shutdown sets an abort flag that the read loop checks, then waits briefly for a final status;
 * every instance shares one static cookie store.
 */
package com.melririx.rogue;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RogueHttpClient
{
    /**
     * Codes stored in m_nError; the two certificate codes are picked by walking the cause chain of
     * an SSLException in doInBackground.
     */
    public final static int   SFetchUrlError_Success          = 0;
    public final static int   SFetchUrlError_BadCertDate      = 1;
    public final static int   SFetchUrlError_BadCertOther     = 2;
    public final static int   SFetchUrlError_CantConnect      = 3;
    public final static int   SFetchUrlError_Other            = 4;
    
    /**
     * Values of m_nStatus: Perform sets CONNECTING, the worker sets RCV_DATA once the response
     * line and headers arrive, and onPostExecute sets the final ERROR or SUCCESSFUL returned by
     * doInBackground.
     */
    public final static int   STATUS_IDLE                   = 0;
    public final static int   STATUS_CONNECTING             = 1;
    public final static int   STATUS_RCV_HEADERS            = 2;
    public final static int   STATUS_RCV_DATA               = 3;
    public final static int   STATUS_ERROR                  = 4;
    public final static int   STATUS_SUCCESSFUL             = 5;
    
    /**
     * Request inputs, copied from Perform's arguments and read only by the background task.
     */
    String                  m_strUrl = "";
    String                  m_strMethod = "";
    String                  m_strFilePath = "";
    String                  m_strFormBoundary;
    boolean                 m_bSaveData = false;
    byte []                 m_pPostDataBytes = null;
    String                  m_strRequestHeaders = "";

    /**
     * volatile because the background thread writes it while Shutdown and outside pollers read it
     * from other threads.
     */
    volatile int            m_nStatus = STATUS_IDLE;
    /**
     * Taken from the response status line, or from the status code of an HttpResponseException.
     */
    int                     m_nHttpStatus = 0;
    /**
     * Stays -1 unless an IOException happens while a file path is set, which sets it to 0.
     */
    int                     m_nFileStatus = -1;
    int                     m_nTotalSize = 0;
    int                     m_nError = SFetchUrlError_Other;
    String                  m_strError = "";
    String                  m_strHeaders = "";
    /**
     * Set only when the body was buffered and not aborted; its length is the buffer capacity, so
     * m_nDataLen gives the count of valid bytes.
     */
    byte []                 m_pData = null;
    int                     m_nDataLen = 0;
    
    /**
     * Set by Shutdown; the read loop and the final status check test it.
     */
    volatile boolean        m_bAbort = false;
    
    /**
     * static so cookies received by one request are sent by later requests from any instance.
     */
    private static RogueCookieStore s_pCookieStore = new RogueCookieStore();
    
    /**
     * Returns true at once while the request runs asynchronously; callers learn the result by
     * polling m_nStatus until it is ERROR or SUCCESSFUL. An empty strFilePath means no file,
     * bSaveData keeps bytes in memory as well when a file is written, and strRequestHeaders is
     * JSON object text or null.
     */
    public boolean Perform(String strUrl, String strMethod, String strFilePath, String strFormBoundary, boolean bSaveData, byte [] pPostDataBytes, String strRequestHeaders)
    {
        String s = String.format("RogueHttpClient.Perform(%s, %s, %s, %s, %s, [%d])", strUrl, strMethod, strFilePath, strFormBoundary, bSaveData ? "True" : "False", pPostDataBytes == null ? 0 : pPostDataBytes.length);
        RogueActivity.Log_d(s);
    
        m_strUrl = strUrl;
        m_strMethod = strMethod;
        m_strFilePath = strFilePath;
        m_strFormBoundary = strFormBoundary;
        m_bSaveData = bSaveData;
        m_pPostDataBytes = pPostDataBytes;
        m_strRequestHeaders = strRequestHeaders;
        
        // Set before execute so a poll right after Perform never sees IDLE for a started request.
        m_nStatus = STATUS_CONNECTING;
        
        new RogueHttpClientTask().execute(this);
        
        return true;
    }
    
    /**
     * Sleeps 1 ms up to 400 times, so it returns after roughly 400 ms at most even if the task is
     * still running; it does not cancel the task, and interrupts are ignored.
     */
    public void Shutdown()
    {
        m_bAbort = true;
        
        int nWaitCount = 400;
        while (m_nStatus != STATUS_ERROR && m_nStatus != STATUS_SUCCESSFUL && nWaitCount > 0)
        {
            nWaitCount--;
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
            }
        }
        
    }

    /**
     * Static nested class, so it holds no implicit outer reference; the client arrives through
     * execute and is held in m_pThis until onPostExecute clears it.
     */
    private static class RogueHttpClientTask
    extends AsyncTask<RogueHttpClient, Void, Integer>
    {
        RogueHttpClient m_pThis;
        
        @Override
        protected Integer doInBackground(RogueHttpClient... Params)
        {
            m_pThis = Params[0];
            
            int nReturnStatus;
            DefaultHttpClient pClient = null;
            OutputStream os = null;
            
            try
            {
                HttpUriRequest pRequest = null;     // actually, either an HttpPost or HttpGet.
                // Case-insensitive, so "post" or "Get" also match; any other method throws an
                // Error that the catch below turns into STATUS_ERROR.
                if (m_pThis.m_strMethod.compareToIgnoreCase("POST") == 0)
                {
                    HttpPost pPost = new HttpPost(m_pThis.m_strUrl);
                    pRequest = pPost;
                    // The body is sent as given under a multipart content type with the caller's
                    // boundary, so the caller must have built the body with that same boundary;
                    // without data the POST has no body.
                    if (m_pThis.m_pPostDataBytes != null)
                    {
                        String sContentType = String.format("multipart/form-data; boundary=%s", m_pThis.m_strFormBoundary);
                        pPost.setHeader("Content-Type", sContentType);
                    
                        ByteArrayEntity pDataEntity = new ByteArrayEntity(m_pThis.m_pPostDataBytes);
                        pPost.setEntity(pDataEntity); 
                    }
                }
                else if (m_pThis.m_strMethod.compareToIgnoreCase("GET") == 0)
                    pRequest = new HttpGet(m_pThis.m_strUrl);
                else
                    throw new Error("Method not supported: " + m_pThis.m_strUrl);
                
                // Headers arrive as JSON object text, e.g. {"X-A":"1"} adds the header X-A: 1; a
                // parse failure is logged and the request still goes out.
                if (m_pThis.m_strRequestHeaders != null)
                {
                    try
                    {
                        JSONObject j = new JSONObject(m_pThis.m_strRequestHeaders);
                        Iterator<String> iter = j.keys();
                        while (iter.hasNext())
                        {
                            String strKey = iter.next();
                            String strValue = j.getString(strKey);
                            
                            pRequest.addHeader(strKey, strValue);
                        }
                    }
                    catch(JSONException e)
                    {
                        RogueActivity.Log_e(e, "Exception parsing JSONObject");
                    }
                }
                
                // Stops the client from sending Expect: 100-continue and waiting for an interim
                // reply before the body.
                pRequest.getParams().setParameter("http.protocol.expect-continue", false);  // turn off the Expect-Continue header
                
                pRequest.removeHeaders("Connection");
                // Advertises gzip; the body is only unzipped below when Content-Encoding says
                // gzip.
                pRequest.addHeader("Accept-Encoding", "gzip");
                
                // A new client per request; its connection manager is shut down in the finally
                // block.
                pClient = new DefaultHttpClient();
                pClient.setCookieStore(RogueHttpClient.s_pCookieStore);
                
                HttpResponse pResponse = pClient.execute(pRequest);
                
                StatusLine pStatus = pResponse.getStatusLine();
                Header[] pHeaders = pResponse.getAllHeaders();
                
                // Headers are stored joined by newlines, one header's text form per line.
                m_pThis.m_nStatus = STATUS_RCV_DATA;
                m_pThis.m_nHttpStatus = pStatus.getStatusCode();
                m_pThis.m_strError = pStatus.getReasonPhrase();
                m_pThis.m_strHeaders = TextUtils.join("\n", pHeaders);
    
                HttpEntity pEntity = pResponse.getEntity();
                if (pEntity != null)
                {
                    // getContentLength is -1 when the length is unknown, so m_nTotalSize can be
                    // -1. It is also -1 for a gzip body, whose unzipped length is not known.
                    m_pThis.m_nTotalSize = (int)pEntity.getContentLength();
                
                    InputStream in = pEntity.getContent();
                    
                    // If it's a GZIP, then unzip it.
                    Header contentEncoding = pResponse.getFirstHeader("Content-Encoding");
                    // Wrapping here means the read loop sees decompressed bytes, so both the
                    // buffer and the file get the unzipped content.
                    if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                    {
                        in = new GZIPInputStream(in);
                        m_pThis.m_nTotalSize = -1;
                    }
                
                    boolean bWriteToBuf = true;
                    // Empty path buffers only; a path with bSaveData writes the file and buffers;
                    // a path without it writes only the file and pContent stays null.
                    if (!m_pThis.m_strFilePath.equals(""))
                    {
                        os = new FileOutputStream(m_pThis.m_strFilePath);
                        if (!m_pThis.m_bSaveData)
                            bWriteToBuf = false;
                    }
                   
                    int nPos = 0;
                    // Grows by doubling whenever a chunk would reach capacity: with nPos 65000 and
                    // a 2048-byte read, 67048 >= 65536 so capacity becomes 131072; one doubling
                    // always suffices because a read is at most 2048 bytes.
                    int nCapacity = 64 * 1024;      // start with a 64K buffer
                    byte [] pContent = null, pOld;
                    if (bWriteToBuf)
                        pContent = new byte [nCapacity];
                    
                    byte [] buf = new byte [2048];
                    while (true)
                    {
                        int nRead = in.read(buf);
                        // Abort is only noticed after a read returns, so a blocked read delays it.
                        if (nRead == -1 || m_pThis.m_bAbort)
                            break;
                    
                        if (bWriteToBuf)
                        {
                            if (nPos + nRead >= nCapacity)
                            {
                                pOld = pContent;
                                nCapacity *= 2;
                                pContent = new byte[nCapacity];
                                System.arraycopy(pOld, 0, pContent, 0, nPos);       // BLOCK COPY pOld->pContent.
                            }
                            
                            System.arraycopy(buf, 0, pContent, nPos, nRead);       // BLOCK COPY
                        }
    
                        if (os != null)
                            os.write(buf, 0, nRead);        // write to file in all cases
                        
                        nPos += nRead;
                        // Counts bytes read even when only writing to a file, so it serves as
                        // progress against m_nTotalSize.
                        m_pThis.m_nDataLen = nPos;      // atomic update should be ok.
                    }
                    
                    if (os != null)
                        os.close();
                    // An aborted transfer leaves m_pData as it was.
                    if (bWriteToBuf && !m_pThis.m_bAbort)
                        m_pThis.m_pData = pContent;     // set up the buffer for posting to the main thread.
                }
                
                // Abort wins over the HTTP status, and only 200 counts as success: a 404 gives
                // STATUS_ERROR with the text "HTTP 404".
                if (m_pThis.m_bAbort)
                {
                    nReturnStatus = STATUS_ERROR;
                    m_pThis.m_nError = SFetchUrlError_Other;
                    m_pThis.m_strError = "Aborted";
                }
                else if (m_pThis.m_nHttpStatus == HttpStatus.SC_OK)
                {
                    nReturnStatus = STATUS_SUCCESSFUL;			// Success!
                    m_pThis.m_nError = SFetchUrlError_Success;
                }
                else
                {
                    nReturnStatus = STATUS_ERROR;
                    m_pThis.m_nError = SFetchUrlError_Other;
                    m_pThis.m_strError = String.format("HTTP %d",m_pThis.m_nHttpStatus);
                }
            }
            catch (SSLException e)
            {
                // A CertificateException cause gives BadCertOther; if that wraps a
                // CertPathValidatorException wrapping an expired or not-yet-valid certificate, the
                // code becomes BadCertDate, e.g. an expired server certificate yields 1.
                Throwable Cause1 = e.getCause();
                if (Cause1 != null && Cause1 instanceof CertificateException)
                {
                    RogueActivity.Log_d("Cause1 instanceof CertificateException");
                    
                    m_pThis.m_nError = SFetchUrlError_BadCertOther;
                    
                    Throwable Cause2 = Cause1.getCause();
                    if (Cause2 != null && Cause2 instanceof CertPathValidatorException)
                    {
                        RogueActivity.Log_d("Cause2 instanceof CertPathValidatorException");
                    
                        Throwable Cause3 = Cause2.getCause();
                        if (Cause3 != null && (Cause3 instanceof CertificateNotYetValidException || Cause3 instanceof CertificateExpiredException))
                        {
                            RogueActivity.Log_d("Cause3 instanceof CertificateNotYetValidException");
                        
                            m_pThis.m_nError = SFetchUrlError_BadCertDate;
                        }
                    }
                }
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient SSLException Exception");
            }
            catch (HttpResponseException e)
            {
                // These catches sit before IOException because each of these exception types
                // extends it; apart from the SSL case they set no m_nError.
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_nHttpStatus = e.getStatusCode();
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (ClientProtocolException e)
            {
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (SocketException e)
            {
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (SocketTimeoutException e)
            {
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (IOException e)
            {
                // Also covers failures creating or writing the output file and gzip read errors.
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                if (!"".equals(m_pThis.m_strFilePath))
                    m_pThis.m_nFileStatus = 0;
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (Error e)
            {
                // Catches the Error thrown for an unsupported method.
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (SecurityException e)
            {
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            catch (IllegalArgumentException e)
            {
                nReturnStatus = STATUS_ERROR;
                m_pThis.m_strError = e.getMessage();
                RogueActivity.Log_e(e, "HttpClient Exception");
            }
            finally
            {
                // The file and the connection are let go on every path, failed or aborted too.
                if (os != null)
                    try { os.close(); } catch (IOException e) {}
                // Runs on every path, so the connection is released after success, failure or
                // abort.
                if (pClient != null)
                    pClient.getConnectionManager().shutdown();
            }

            // Passed by AsyncTask to onPostExecute on the main thread.
            return nReturnStatus;        // update the status.
        }
        
        @Override
        protected void onPostExecute(Integer nStatus)
        {
            // Runs on the main thread; until now pollers see RCV_DATA even though the data and
            // error fields are already written.
            m_pThis.m_nStatus = nStatus;
            
            String s = String.format("RogueHttpClient onPostExecute.  Status: %d    HTTP Status: %d    Url: %s", nStatus, m_pThis.m_nHttpStatus, m_pThis.m_strUrl);
            RogueActivity.Log_d(s);
    
            // Drops the task's reference to the client once the status is published.
            m_pThis = null;     // we're done with it, so clear us out of the RogueHttpClientTask.
        }
    }

}
