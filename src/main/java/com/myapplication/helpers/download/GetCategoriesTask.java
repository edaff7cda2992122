/*
 * Fetches the categories XML over HTTP on a background thread, feeds it to AllCategoriesParser,
 * and reports success to a listener. getAllCategories reads the body line by line and parses it,
 * and only then stores the text under "musicXmlKey" through PreferencesManager. On a non-200
 * response or any exception, it re-parses the stored text instead. It returns false only when
 * nothing is stored or when that parse fails as well. Cancelling clears the stored text. One
 * parser instance is created in the constructor and keeps its state across calls.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.myapplication.helpers.PreferencesManager;
import com.myapplication.parsers.AllCategoriesParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.InputSource;

public class GetCategoriesTask extends AsyncTask<Context, Void, Boolean> {

    Context mContext;
    private OnTaskCompletedListener listener;
    AllCategoriesParser parser;
    String urlString;

    public interface OnTaskCompletedListener {
        public void onTaskCompleted(Boolean completed);
    }

    public GetCategoriesTask(Context context,String url, OnTaskCompletedListener listener) {
        urlString = url;
        this.listener = listener;
        mContext = context;
        parser = new AllCategoriesParser(mContext);

    }

    public String readIt(InputStream stream, int length) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        reader.read(buffer);
        return new String(buffer);
    }

    public void execute(Void aVoid) {

    }

    public boolean getAllCategories() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Connect and read each get 8000 ms; a timeout throws and takes the catch fallback.
            urlConnection.setReadTimeout(8000); //milliseconds
            urlConnection.setConnectTimeout(8000);
            Log.e("Vreme pre request", String.valueOf(System.currentTimeMillis()));
            // This sends the request and blocks until the status line arrives.
            int responseCode = urlConnection.getResponseCode();
            Log.e("Vreme primljen request", String.valueOf(System.currentTimeMillis()));
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.e("Vreme start string", String.valueOf(System.currentTimeMillis()));
                StringBuilder builder = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                // readLine drops line terminators, so a space is appended after each line; "a\nb"
                // becomes "a b ", which keeps tokens from adjacent lines apart.
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                    builder.append(" ");
                }
                br.close();
                Log.e("Vreme end string", String.valueOf(System.currentTimeMillis()));

                // Stored only after it parses, so if parsing throws, the catch block re-parses the
                // last text that did.
                parser.loadCategories(new InputSource(new StringReader(builder.toString())));
                PreferencesManager.getInstance(mContext).setStringValue("musicXmlKey", builder.toString());
                Log.e("Vreme parsiranje", String.valueOf(System.currentTimeMillis()));
                urlConnection.disconnect();
                return true;
            } else {
                Log.e("", "bad response");
                urlConnection.disconnect();
                String xmlMusic = PreferencesManager.getInstance(mContext).getStringValue("musicXmlKey", "");
                // The default "" means no XML has been stored yet, so the result is false.
                if (!xmlMusic.equals("")) {
                    // If this parse throws, control reaches the catch below, which tries the same
                    // stored text once more.
                    parser.loadCategories(new InputSource(new StringReader(xmlMusic)));
                    Log.e("Vreme proslo parsiranje", String.valueOf(System.currentTimeMillis()));
                    return true;
                }else return false;
            }
        } catch (Exception exception) {
            Log.e("Vreme exception", String.valueOf(System.currentTimeMillis()));
            exception.printStackTrace();
            // urlConnection is still null when the URL constructor or openConnection threw.
            if (urlConnection != null) urlConnection.disconnect();
            String xmlMusic = PreferencesManager.getInstance(mContext).getStringValue("musicXmlKey", "");
            if (!xmlMusic.equals("")) {
                try {
                    // The nested try makes a second parse failure return false instead of
                    // propagating.
                    parser.loadCategories(new InputSource(new StringReader(xmlMusic)));
                    Log.e("Vreme pars ex", String.valueOf(System.currentTimeMillis()));
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }else return false;
        }
    }

    @Override
    protected Boolean doInBackground(Context... contexts) {
        Log.e("Vreme start request", String.valueOf(System.currentTimeMillis()));
        return getAllCategories();
    }

    @Override
    protected void onCancelled() {
        // With the stored XML cleared, a later failed fetch has no fallback and returns false.
        PreferencesManager.getInstance(mContext).setStringValue("musicXmlKey", "");
        super.onCancelled();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info is read as no connection.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a listener, the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
