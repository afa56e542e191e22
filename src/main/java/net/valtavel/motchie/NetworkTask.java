package net.valtavel.motchie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.commons.io.IOUtils;

// our networktask
public class NetworkTask extends AsyncTask<Void, byte[], String> {

    // define variables that we are to pass to our thread and to our server
    final String LOGTAG = "NetworkTask";
    String data;
    String operator;
    String user = null;
    String str_response="";
    /**
     * After a giveMeMore reply this holds "nmb_remaining", DELIM_METADATA, "nmb_covered". Missing
     * headers show up as "null".
     */
    String bouncebackString = "";
    Boolean isSuggested = false;
    Bitmap bouncebackBitmap;
    Jutil.GeneralStringBitmapCommand cmd;
    Jutil.GeneralCommand cmdGeneral;

    // general constructor for the NetworkTask class
    public NetworkTask(String op, String work, String usr) {

        // The three constructors differ in the operator they send: "s"+DELIM_METADATA+op,
        // DELIM_METADATA+op, or op unchanged.
        operator = "s" + Jutil.DELIM_METADATA + op;
        data = work;
        user = usr;
    }

    public NetworkTask(String op, String work, String usr, Jutil.GeneralCommand cmdPut) {
        operator = Jutil.DELIM_METADATA + op;
        data = work;
        user = usr;
        cmdGeneral = cmdPut;
    }

    public NetworkTask(String op, String work, String usr, Jutil.GeneralStringBitmapCommand cmdPut) {

        operator = op;
        data = work;
        user = usr;
        cmd = cmdPut;

    }


    // the main method for our background thread: sends the data to the server and reads the reply
    @Override
    protected String doInBackground(Void... params) {
        // Stays "ok" even for a non-200 status or a missing greenlight. Only a thrown exception
        // changes it.
        String result = "ok";


        try
        {

            log3(LOGTAG, "init, operator="+operator);

            // if for some reason we haven't set a user model, set it to BAD
            String userName = user.equals("") ? "BAD" + Jutil.getPhoneModel() : user;

            // compress data we want to send to server
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole payload is gzip-compressed in memory before the request is built.
            OutputStream zipper = new GZIPOutputStream(out);
            zipper.write(data.getBytes());
            zipper.close();


            // create an http client with its own timeout
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();


            // create an http request body, and insert our data into it
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file",
                            operator,
                            RequestBody.create(MediaType.parse("application/xxx"), out.toByteArray()))
                    .addFormDataPart("fpath_info", "user",
                            RequestBody.create(MediaType.parse("application/xxx"),userName.getBytes()))
                    .build();

            // create an http request and add the body to it, including a url to post it to
            Request request = new Request.Builder()
                    .url(Jutil.getServer(false))
                    .post(requestBody)
                    .build();

            // get a response from the server
            try (Response response = client.newCall(request).execute()) {

                BufferedSource source = response.body().source();

                // Loads the entire body into the buffer so it can be read twice.
                source.request(Long.MAX_VALUE); // Buffer the entire body.

                Buffer buffer = source.buffer();
                // Each read is done on a clone, so the buffer is not consumed and the same body is
                // available as text and as raw bytes.
                str_response = buffer.clone().readString(Charset.forName("UTF-8"));
                byte[] respbyte = buffer.clone().readByteArray();


            // retrieve the headers from our object and the greenlight boolean
            String greenlight = response.header("greenlight");
            int status_code = response.code();


            log3(LOGTAG,"received http with operator: "+operator+", statuscode="+status_code);

            if(status_code == 200){ // if we got the okay from the server, parse the greenlight header

                // In practice only the exact value "allOK" passes. Testing null first keeps equals
                // from being called on null.
                if(greenlight != null &&  !greenlight.equals("") && greenlight.equals("allOK")) {

                    if(greenlight.equals("allOK")) // it was okay
                    {
                        log2(LOGTAG, "received greenlight header. all good.");

                        // React based on operator
                        if (operator.matches("DDV_giveMeMore_v2|giveMeMore_v2")) {

                            // Replaces the body text with the image name header. This is null if
                            // the header is absent.
                            str_response = response.header("fn_img");

                            bouncebackString = response.header("nmb_remaining") + Jutil.DELIM_METADATA + response.header("nmb_covered");

                            // A missing "suggested" header throws here and ends in the general
                            // catch below. Any value other than "no" sets isSuggested.
                            String suggested = response.header("suggested");
                            if(suggested.equals("no")) isSuggested = false;
                            else                       isSuggested = true;

                            // decodeByteArray returns null when the body is not a decodable image.
                            bouncebackBitmap = BitmapFactory.decodeByteArray(respbyte, 0, respbyte.length);


                            log3(LOGTAG, operator+", nmb images left " + bouncebackString + " str_response = "+str_response);
                        }


                    }
                } else {

                    log5(LOGTAG, "did NOT receive greenlight header. stopping further execution!");

                }

            } else {

                log5(LOGTAG, "receives BAD status code (i.e. NOT 200)");
            }


        }



        } catch (IOException e) {

            log5(LOGTAG, "doInBackground: IOException: "+e.getMessage());
            result = "IO Exception. Connection lost";

        } catch (Exception e) {

            log5(LOGTAG, "doInBackground: Exception: "+e.getMessage());
            e.printStackTrace();
            result = "General Exception. Connection lost";

        } finally {

            log2(LOGTAG,"http task finished!");

        }

        return result;
    }



    @Override
    protected void onProgressUpdate(byte[]... values) {
        Jutil.log3(LOGTAG,"onProgressUpdate");
    }


    @Override
    protected void onCancelled() { Jutil.log3(LOGTAG,"Cancelled."); }

    @Override
    protected void onPostExecute(String result) {

        log2(LOGTAG,"Postexecute "+result);

        // Runs on the UI thread whatever the result. After a failure the fields still hold their
        // defaults: "", "", false and null.
        if(cmd != null) {
            cmd.execute(str_response, bouncebackString, isSuggested, bouncebackBitmap);
        }
        if(cmdGeneral != null) {
            cmdGeneral.execute();
        }
    }

    @Override
    protected void onPreExecute() { log2(LOGTAG,"onPreExecute call"); };


    /**
     * Reverses the gzip step used for sending. The input must be a complete gzip stream, or an
     * IOException is thrown.
     */
    public  String decompress(byte[] decomp) throws IOException {

        log2(LOGTAG,"decompressing data...");

        ByteArrayInputStream decompressstream = new ByteArrayInputStream(decomp);
        GZIPInputStream decompressor = new GZIPInputStream(decompressstream);
        byte[] decompressarray = IOUtils.toByteArray(decompressor);

        String decompressed = new String(decompressarray,"UTF-8");

        log1(LOGTAG, decompressed);


        return decompressed;
    }

    private void log1(String caller, String message) { Jutil.log1(caller, message); }
    /**
     * Deliberately empty, so every log2 message is discarded.
     */
    private void log2(String caller, String message) { }
    private void log3(String caller, String message) { Jutil.log3(caller, message); }
    private void log5(String caller, String message) { Jutil.log5(caller, message); }


}
