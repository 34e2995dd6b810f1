/*
 * Fetches HTTP resources with GET on AsyncTask worker threads and reports each outcome to a caller
 * callback on the main thread. loadHtml hands one URL to AsyncHTMLLoader, which calls the blocking
 * getHtmlFromURL and turns the text, a timeout or a failure into an HTMLReceiveCallback call.
 * loadFiles hands a batch of URLs to AsyncFileLoader, which saves each one into a directory
 * through getFileFromURL, reports percentages to an optional LoadingProgress, then passes the
 * saved paths, a timeout or an error to a FileReceiveCallback. Each loader sets a timeout flag on
 * the worker thread and reads it in onPostExecute to tell a timeout from other failures.
 */
package jp.ne.quadabex.jtwctyphoon;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NetworkUtil {

    /**
     * Timeout in milliseconds, for connecting and for each read of the fetch methods below.
     */
    public static final int COMM_TIMEOUT = 15000;

    /**
     * A new loader is built per call because an AsyncTask instance can be executed only once, and
     * the callback fires later on the main thread, never before this returns.
     */
    public static void loadHtml(String url, HTMLReceiveCallback callback) {
        AsyncHTMLLoader htmlLoader = new AsyncHTMLLoader(callback);
        Log.d("NetworkUtil", "HTML GET URL = " + url);
        htmlLoader.execute(new String[]{url});
    }

    //
    // 気象庁のHTMLページの解析（現在は空のリストを返す）
    //
    public static List<JMATyphoonInfo> parseJMATyphoonPage(String html) {
        List<JMATyphoonInfo> typhoons = new ArrayList<>();
        return typhoons;
    }

    /**
     * Blocking call, so it must not run on the main thread. Any status other than 200 yields null,
     * which the loader reports as an error.
     */
    public static String getHtmlFromURL(String strUrl) throws SocketTimeoutException, IOException {
        URL url = null;
        HttpURLConnection con = null;
        InputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;

        StringBuilder result = new StringBuilder();
        url = new URL(strUrl);
        con = (HttpURLConnection) url.openConnection();
        // A stalled connect or a gap between reads longer than COMM_TIMEOUT throws
        // SocketTimeoutException, which AsyncHTMLLoader catches on its own to report a timeout.
        con.setReadTimeout(COMM_TIMEOUT);
        con.setConnectTimeout(COMM_TIMEOUT);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.connect();
        int status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            in = con.getInputStream();
            inReader = new InputStreamReader(in, "UTF-8");
            bufReader = new BufferedReader(inReader);

            String line = null;
            try {
                // readLine drops line terminators, so lines are joined with nothing between them:
                // a body of "a\nb" comes back as "ab".
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
            } finally {
                // Closing in finally releases the stream even when a read times out partway, and
                // the exception still reaches the caller.
                bufReader.close();
                inReader.close();
                in.close();
            }
        }
        con.disconnect();
        return status == HttpURLConnection.HTTP_OK ? result.toString() : null;
    }

    public static void loadFiles(File applDir, String[] fileurls, FileReceiveCallback callback) {
        AsyncFileLoader fileLoader = new AsyncFileLoader(applDir, callback);
        fileLoader.execute(fileurls);
    }

    public static void loadFiles(File applDir, String[] fileurls, FileReceiveCallback callback, LoadingProgress progress) {
        AsyncFileLoader fileLoader = new AsyncFileLoader(applDir, callback, progress);
        fileLoader.execute(fileurls);
    }

    /**
     * Streams a 200 response body into filepath and returns true, while any other status returns
     * false without opening the file. FileOutputStream creates or truncates the file before the
     * first byte arrives, so a read that fails midway leaves a partial file.
     */
    public static boolean getFileFromURL(String strUrl, final String filepath) throws SocketTimeoutException, IOException {
        boolean result = false;
        URL url = null;
        HttpURLConnection con = null;
        InputStream in = null;
        DataInputStream dataInput = null;
        FileOutputStream fileOutput = null;
        DataOutputStream dataOutput = null;

        url = new URL(strUrl);
        con = (HttpURLConnection) url.openConnection();
        con.setReadTimeout(COMM_TIMEOUT);
        con.setConnectTimeout(COMM_TIMEOUT);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.connect();
        int status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            in = con.getInputStream();
            dataInput = new DataInputStream(in);
            fileOutput = new FileOutputStream((filepath));
            dataOutput = new DataOutputStream(fileOutput);

            int readByte = 0;
            // read fills at most 4096 bytes and returns -1 at end of stream, so only the first
            // readByte bytes of each fill are written.
            byte[] byteBuffer = new byte[4096];
            try {
                while ((readByte = dataInput.read(byteBuffer)) != -1) {
                    dataOutput.write(byteBuffer, 0, readByte);
                }
            } finally {
                dataInput.close();
                fileOutput.close();
                dataInput.close();
                in.close();
            }
            result = true;
        }
        con.disconnect();
        return result;
    }

    public interface JMAReceiveCallback {
        void JMAReceiveComplete(String jmahtml, String[] JMAtyphoons, ArrayList<JMATyphoonInfo> jmaTyphoonInfos);

        void onJMAReceiveError();

        void onJMAReceiveTimeout();
    }

    /**
     * Gets at most one of these calls per loadHtml, on the main thread; a non-200 status counts as
     * an error.
     */
    public interface HTMLReceiveCallback {
        void htmlReceiveComplete(String html);

        void onHtmlReceiveError();

        void onHtmlReceiveTimeout();
    }

    public interface LoadingProgress {
        void update(int progress);
    }

    /**
     * fileReceiveComplete gets the absolute paths of saved files in URL order, leaving out failed
     * ones, and the failure calls come when nothing was saved or the batch was aborted.
     */
    public interface FileReceiveCallback {
        void fileReceiveComplete(List<String> filepath);

        void onFileReceiveError();

        void onFileReceiveTimeout();

        void onAllFileProcessed();
    }

    public static class AsyncHTMLLoader extends AsyncTask<String, Integer, String> {

        HTMLReceiveCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so a
         * null result plus this flag means a timeout.
         */
        private boolean isTimeout = false;

        public AsyncHTMLLoader(HTMLReceiveCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... _uri) {
            String html = null;
            try {
                // Only the first URL passed to execute is fetched.
                html =  NetworkUtil.getHtmlFromURL(_uri[0]);
            } catch (SocketTimeoutException e) {
                Log.d(getClass().getSimpleName(), "Timeout for HTML loading");
                isTimeout = true;
                e.printStackTrace();
            } catch (IOException e) {
                // Any other I/O failure leaves html null with isTimeout false, which onPostExecute
                // reports as an error.
                e.printStackTrace();
            }
            return html;
        }

        @Override
        protected void onProgressUpdate(Integer... _progress) {
            super.onProgressUpdate(_progress);
        }

        @Override
        protected void onPostExecute(String _result) {
            super.onPostExecute(_result);
            if (_result != null) {
                callback.htmlReceiveComplete(_result);
            } else {
                if (isTimeout) {
                    callback.onHtmlReceiveTimeout();
                } else {
                    Log.d(getClass().getSimpleName(), "HTML GET Error");
                    callback.onHtmlReceiveError();
                }
            }
        }
    }

    public static class AsyncFileLoader extends AsyncTask<String, Integer, List<String>> {

        FileReceiveCallback callback;
        LoadingProgress progress;
        private File applDir;
        private boolean isTimeout = false;
        /**
         * Set before any progress is published, so onProgressUpdate can divide by it.
         */
        private int numOfFiles;

        public AsyncFileLoader(File applDir, FileReceiveCallback callback) {
            this.applDir = applDir;
            this.callback = callback;
            this.progress = null;
        }

        public AsyncFileLoader(File applDir, FileReceiveCallback callback, LoadingProgress progress) {
            this.applDir = applDir;
            this.callback = callback;
            this.progress = progress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected List<String> doInBackground(String... _uri) {
            List<String> result = new LinkedList<>();
            String filename;
            numOfFiles = _uri.length;
            int count = 0;
            for (String uri : _uri) {
                Log.d(getClass().getSimpleName(), "uri : " + uri);
                try {
                    filename = uri.substring(uri.lastIndexOf("/"));
                    File dir = this.applDir;
                    String applDirPath = dir.getAbsolutePath();
                    File file = new File(applDirPath, filename);
                    // A non-200 status returns false, so that file is left out but the loop goes
                    // on.
                    if (NetworkUtil.getFileFromURL(uri, file.getAbsolutePath())) {
                        result.add(file.getAbsolutePath());
                    }
                } catch (ConnectException e) {
                    Log.d(getClass().getSimpleName(), "ConnectException for file loading");
                    e.printStackTrace();
                    return null;
                } catch (SocketTimeoutException e) {
                    Log.d(getClass().getSimpleName(), "Timeout for File loading");
                    isTimeout = true;
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    // Other I/O failures skip only this URL, and it still counts toward progress.
                    e.printStackTrace();
                }
                count++;
                // Every URL attempted counts, saved or not, so with three URLs the listener sees
                // 33, 66 and 100.
                publishProgress(count);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... _progress) {
            super.onProgressUpdate(_progress);
            Log.d(getClass().getSimpleName(), "Progress " + _progress[0] + "/" + numOfFiles);
            if (progress != null) {
                // floor truncates, so 2 of 3 gives 66.67 and then 66. numOfFiles is at least 1
                // here because progress is published only inside the loop.
                this.progress.update((int) (Math.floor((_progress[0] * 100.0f / numOfFiles))));
            }
        }

        @Override
        protected void onPostExecute(List<String> _result) {
            super.onPostExecute(_result);
            // An empty list counts as failure, so if every URL hit a non-200 status or a
            // non-timeout error, the error callback fires. A partial list is reported as success.
            if (_result != null && _result.size() != 0) {
                Log.d(getClass().getSimpleName(), "Received file = " + _result.toString());
                callback.fileReceiveComplete(_result);
            } else {
                if (isTimeout) {
                    callback.onFileReceiveTimeout();
                } else {
                    Log.d(getClass().getSimpleName(), "File receive Error");
                    callback.onFileReceiveError();
                }
            }
        }
    }


}
