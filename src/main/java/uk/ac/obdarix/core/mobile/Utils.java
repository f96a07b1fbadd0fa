/*
 * Connects the app to a search server and to local PDF storage. The constructor reads the server
 * address, port and path from shared preferences and builds the servlet, image, article and PDF
 * base URLs once. The search methods send XML-RPC calls through XMLRPCMethod and wrap the returned
 * string list in SearchResults for a callback or the ResultList activity. Other methods enqueue
 * PDF downloads under a CORE folder on external storage, open a stored PDF, and share PDFs or
 * links through a chooser. One ProgressDialog and one result Intent are held per instance and
 * reused across calls.
 */
package uk.ac.obdarix.core.mobile;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlrpc.android.XMLRPCClient;

import uk.ac.obdarix.core.mobile.old.ResultList;
import uk.ac.obdarix.model.SearchResult;
import uk.ac.obdarix.model.SearchResults;

public class Utils {

    /**
     * Joined with the package versionCode in getAppVersion, e.g. versionCode 12 gives
     * "android_12".
     */
    private static final String VERSION_ANDROID_PREFIX = "android_";
    /**
     * Sent as a key immediately before the version value in every search parameter array built
     * here.
     */
    private static final String VERSION_FIELD_NAME = "client_version";
    /**
     * Download descriptions keep at most this many title characters plus "...", so they are never
     * longer than 103 characters.
     */
    private static int MAX_DOWNLOAD_DESC_LENGTH = 100;

    Intent resultIntent;
    Context context;
    /**
     * Shared by findSimilarArticles and searchSimilarArticles; downloadArticleOld replaces it with
     * a new horizontal progress dialog.
     */
    ProgressDialog dialog;
    String serverAddr, serverPort, serverPath;
    private String servletUrl;
    private String imageBaseUrl;
    private String articleUrl;
    private String pdfUrl;

    /**
     * The URL fields are set only when all three preference values are non-null; otherwise they
     * stay null. After this runs, serverPort and serverPath hold their URL-ready forms, which
     * downloadArticle and downloadArticleOld concatenate again.
     */
    public Utils(Context _context) {
        context = _context;
        resultIntent = new Intent(_context, ResultList.class);
        dialog = new ProgressDialog(_context, 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        serverAddr = prefs.getString("serverAddr", context.getString(R.string.serverAddr));
        serverPort = prefs.getString("serverPort", context.getString(R.string.serverPort));
        serverPath = prefs.getString("serverPath", context.getString(R.string.serverPath));

        if (serverAddr != null && serverPort != null && serverPath != null) {

            if (!serverPath.equals(""))
                serverPath = "/" + serverPath;

            if (!serverPort.equals("80"))
                serverPort = ":" + serverPort;
            else
                serverPort = "";

            this.servletUrl = serverAddr + serverPort + serverPath + "/XmlRpcServlet";
            this.imageBaseUrl = serverAddr + serverPort + serverPath + "/image";
            this.articleUrl = serverAddr + serverPort + serverPath + "/display";
            this.pdfUrl = serverAddr + serverPort + serverPath + "/download/pdf";
        }
    }

    /**
     * Returns null after showing a toast if the URL cannot be parsed. findSimilarArticles and
     * searchSimilarArticles check for null, while search and getRecommendations pass the result
     * straight to XMLRPCClient.
     */
    public URI getServletUri() {
        URI servletUri = null;
        try {
            servletUri = URI.create(servletUrl);
        } catch (Exception e) {
            Toast.makeText(context, "Problem with parsing the server address", Toast.LENGTH_SHORT).show();
        }
        return servletUri;
    }

    /**
     * Appends the identifier to the display URL, e.g. ".../display/123".
     */
    public URI getResultURI(SearchResult result) {
        URI resultURI = null;
        try {
            resultURI = URI.create(this.articleUrl + "/" + result.identifier);
        } catch (Exception e) {
            Toast.makeText(context, "Problem with parsing the article address", Toast.LENGTH_SHORT).show();
        }
        return resultURI;
    }

    /**
     * Appends identifier then repository, e.g. ".../download/pdf/123/45". This is the same form
     * that downloadArticle builds by hand.
     */
    public URI getPdfURI(SearchResult result) {
        URI resultURI = null;
        try {
            resultURI = URI.create(this.pdfUrl + "/" + result.identifier + "/" + result.repository);
        } catch (Exception e) {
            Toast.makeText(context, "Problem with parsing the pdf address", Toast.LENGTH_SHORT).show();
        }
        return resultURI;
    }

    /**
     * Download pdf as one chunk, using DownloadManager
     */
    public long downloadArticle(SearchResult searchResult) {
        // Stays 0 when nothing is enqueued (missing server parts, a path outside the folder, or a
        // folder that could not be created); otherwise it holds the id returned by
        // DownloadManager.
        long enqueue = 0;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        String identifier = searchResult.identifier;
        String repository = searchResult.repository;

        if (serverAddr == null || serverPort == null || serverPath == null)
            return enqueue;

        String servletUrl = serverAddr + serverPort + serverPath + "/download/pdf";
        servletUrl += "/" + identifier + "/" + repository;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(servletUrl));

        //create path to the folder
        File sdcard = Environment.getExternalStorageDirectory();
        // The target is <external storage>/CORE/<repository>/<identifier>.pdf, so both values from
        // the search result become path segments.
        File coreDir = new File(sdcard.getPath() + "/CORE");
        File dirdoc = new File(sdcard.getPath() + "/CORE/" + repository);
        File filedoc = new File(dirdoc.getPath() + "/" + identifier + ".pdf");

        // Rejects identifiers or repositories that resolve outside their folder, e.g. repository
        // "../x" resolves next to CORE rather than inside it. The method then returns 0 without
        // creating anything.
        if (!isWithin(coreDir, dirdoc) || !isWithin(dirdoc, filedoc))
            return enqueue;

        // An existing folder is reused. mkdirs also creates CORE itself on the first download.
        boolean dirCreated = dirdoc.exists();
        if (dirCreated == false)
            dirCreated = dirdoc.mkdirs();

        if (dirCreated == true) {
            //set the destination file
            request.setDestinationUri(Uri.fromFile(filedoc));

            String title = searchResult.title;

            if (title.length() > MAX_DOWNLOAD_DESC_LENGTH) {
                title = searchResult.title.substring(0, MAX_DOWNLOAD_DESC_LENGTH) + "...";
            }
            request.setDescription("Article \"" + title + "\"");
            request.setTitle("CORE Mobile Download");

            //media scanning and notification visibility need API level 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            enqueue = dm.enqueue(request);
        }

        return enqueue;
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. Adding the separator stops
     * "/CORE2" from counting as inside "/CORE". A path equal to the base counts as inside. A
     * failure to resolve returns false, which makes downloadArticle refuse the download.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The dialog is shown before the server parts are checked. The DownloadFileTask is started
     * with URL, repository and identifier in that order.
     */
    @Deprecated
    public void downloadArticleOld(final SearchResult searchResult, final DownloadCallback callback) {
        final String identifier = searchResult.identifier;
        final String repository = searchResult.repository;

        dialog = new ProgressDialog(context);
        dialog.setCancelable(true);
        dialog.setMessage("Downloading PDF file...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.show();

        if (serverAddr == null || serverPort == null || serverPath == null)
            return;

        String servletUrl = serverAddr + serverPort + serverPath + "/download/pdf";
        servletUrl += "/" + identifier + "/" + repository;

        DownloadFileTask downloader = new DownloadFileTask() {
            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Progress updates are read as two values: the current amount first, then the
                // maximum.
                dialog.setProgress(progress[0]);
                dialog.setMax(progress[1]);
            }

            @Override
            protected void onPostExecute(String taskResult) {

                dialog.hide();

                // A non-null task result is treated as the stored file path. It is saved on the
                // result and recorded in the downloaded table before the optional callback runs.
                searchResult.pdfPath = taskResult;

                if (taskResult != null) {
                    DataHelper dh = new DataHelper(context);
                    dh.insert(searchResult, DataHelper.TABLE_DOWNLOADED);
                    dh.finalize();
                    Toast.makeText(context, "Document successfully downloaded to your device", Toast.LENGTH_SHORT).show();

                    if (callback != null) {
                        callback.downloadFinished();
                    }

                } else {
                    Toast.makeText(context, "Unsuccessfull download, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        };

        downloader.execute(servletUrl, repository, identifier);

    }

    /**
     * Calls MobileSearch.findSimilar with the article identifier. On a reply it opens ResultList
     * with the results under "resultList" and the source title under "similarID". A null reply
     * only closes the dialog.
     */
    public void findSimilarArticles(final SearchResult searchResult) {
        URI servletUri = getServletUri();

        if (servletUri != null) {

            final XMLRPCClient client = new XMLRPCClient(servletUri);

            dialog.setTitle("Search");
            dialog.setMessage("Searching for articles...");
            dialog.show();

            XMLRPCMethod method = new XMLRPCMethod("MobileSearch.findSimilar", new XMLRPCMethodCallback() {
                @Override
                public void callFinished(Object result) {

                    dialog.cancel();

                    if (result != null) {

                        ArrayList<String> list = (ArrayList<String>) result;
                        SearchResults searchResults = new SearchResults(list);
                        resultIntent.putExtra("resultList", searchResults);
                        resultIntent.putExtra("similarID", searchResult.title);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(resultIntent);
                    }
                }

                @Override
                public void noConnection() {
                    dialog.cancel();
                    Toast.makeText(context, "Unable to connect to CORE Server", Toast.LENGTH_SHORT).show();
                }
            }, client, true);

            Object[] params = {searchResult.identifier};
            method.call(params);
        }
    }

    /**
     * Works like findSimilarArticles but hands the results to the callback instead of starting an
     * activity. On failure it shows a toast and then calls onNoConnection.
     */
    public void searchSimilarArticles(final SearchResult result, final SearchCallback callback) {
        URI servletUri = getServletUri();

        if (servletUri != null) {

            final XMLRPCClient client = new XMLRPCClient(servletUri);

            dialog.setTitle("Search");
            dialog.setMessage("Searching similar articles...");
            dialog.show();

            XMLRPCMethod method = new XMLRPCMethod("MobileSearch.findSimilar", new XMLRPCMethodCallback() {

                @Override
                public void callFinished(Object result) {

                    dialog.cancel();

                    if (result != null) {

                        ArrayList<String> list = (ArrayList<String>) result;
                        SearchResults searchResults = new SearchResults(list);

                        callback.onSuccess(searchResults);

                    }
                }

                @Override
                public void noConnection() {

                    dialog.cancel();
                    Toast.makeText(context, "Unable to connect to CORE Server", Toast.LENGTH_SHORT).show();

                    callback.onNoConnection();

                }
            }, client, true);

            Object[] params = {result.identifier};
            method.call(params);
        }
    }

    /**
     * Appends to the caller's list itself. Example: ["q","x"] becomes
     * ["q","x","client_version","android_12"] before it is sent.
     */
    public void searchArticles(ArrayList<String> params, final SearchCallback callback) {
        params.add(VERSION_FIELD_NAME);
        params.add(getAppVersion());
        search(params.toArray(), callback);
    }

    /**
     * Copies the list so the caller's list is left unchanged. The page is appended last as an
     * Integer, after the version pair.
     */
    public void searchArticles(int page, ArrayList<String> params, final SearchCallback callback) {
        List<Object> list = new ArrayList<Object>(params);
        String version = getAppVersion();
        list.add(VERSION_FIELD_NAME);
        list.add(version);
        list.add(page);
        search(list.toArray(), callback);
    }

    /**
     * Shows no dialog. An empty parameter array sends no call, so the callback is never invoked.
     */
    public void search(Object[] params, final SearchCallback callback) {

        XMLRPCClient client = new XMLRPCClient(getServletUri());

        XMLRPCMethod method = new XMLRPCMethod("MobileSearch.searchArray", new XMLRPCMethodCallback() {
            @Override
            public void callFinished(Object result) {
                ArrayList<String> list = (ArrayList<String>) result;
                SearchResults searchResults = new SearchResults(list);
                callback.onSuccess(searchResults);
            }

            @Override
            public void noConnection() {
                callback.onNoConnection();
            }
        }, client, true);

        if (params.length > 0) {
            method.call(params);
        }
    }

    /**
     * The context parameter shadows the field, so the failure toast uses the caller's context.
     */
    public void getRecommendations(final Context context, final SearchCallback listener) {
        //use saved articles, or browsed ones if fewer than 3 are saved
        DataHelper dh = new DataHelper(context);
        List<SearchResult> saved = dh.selectAll(DataHelper.TABLE_DOWNLOADED);
        // Fewer than 3 saved articles switches the whole source to the browsed table; the two
        // tables are never merged.
        if (saved.size() < 3)
            saved = dh.selectAll(DataHelper.TABLE_BROWSED);

        dh.finalize();

        //index the articles
        DocumentIndexer indexer = new DocumentIndexer();
        for (SearchResult doc : saved)
            indexer.writeDocument(doc);

        indexer.finalize();

        //find top terms
        List<String> list = indexer.getTopTerms();
        String searchString = "";
        XMLRPCClient client = new XMLRPCClient(getServletUri());
        XMLRPCMethod method = new XMLRPCMethod("MobileSearch.searchArray", new XMLRPCMethodCallback() {
            @Override
            public void callFinished(Object result) {
                ArrayList<String> list = (ArrayList<String>) result;
                SearchResults searchResults = new SearchResults(list);
                listener.onSuccess(searchResults);
            }

            @Override
            public void noConnection() {
                Toast.makeText(context, "Unable to connect to CORE Server", Toast.LENGTH_SHORT).show();
                listener.onNoConnection();
            }
        }, client, true);

        // Terms starting with a digit are skipped and dots become spaces. Example:
        // ["neural","3d","net.work"] gives "neural net work ".
        for (String str : list) {
            if (Character.isDigit(str.charAt(0)))
                continue;

            searchString += str.replace('.', ' ') + " ";
        }
        String version = getAppVersion();
        // Sent in the "default" mode with the same version pair that searchArticles adds.
        Object[] params = {"default", searchString, VERSION_FIELD_NAME, version};
        method.call(params);
    }

    /**
     * Get client app version
     *
     * @return app version
     */
    public String getAppVersion() {
        // If the package info cannot be read, the method returns the fixed "android_6" instead of
        // failing.
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = "android_6";
        if (pInfo != null)
            version = VERSION_ANDROID_PREFIX + String.valueOf(pInfo.versionCode);

        return version;
    }

    public void openDocument(String pdfPath) {
        if (pdfPath != null) {
            //search for the document in the filesystem
            Intent pdfIntent = new Intent();
            File pdf = null;
            URI possibleAbsoluteUri = URI.create(pdfPath);
            if (possibleAbsoluteUri.isAbsolute()) {
                pdf = new File(possibleAbsoluteUri);
            } else {
                pdf = new File(pdfPath);
            }
            // A missing file makes the method do nothing. A file that exists but has no PDF viewer
            // produces only a toast.
            if (pdf.exists()) {

                Uri path = Uri.fromFile(pdf);
                pdfIntent.setAction(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(path, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                try {
                    context.startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public String getImageBaseUrl() {
        return this.imageBaseUrl;
    }

    /**
     * These values select how sharePdf fills the intent. Any other value leaves only the subject
     * and introductory text.
     */
    public static final int SHARE_MODE_PDF = 1;
    public static final int SHARE_MODE_PDF_LINK = 2;
    public static final int SHARE_MODE_ARTICLE_LINK = 3;

    public void sharePdf(int shareMode, final ArrayList<SearchResult> articles) {
        SearchResult[] articlesArray = new SearchResult[articles.size()];
        articles.toArray(articlesArray);
        sharePdf(shareMode, articlesArray);
    }

    /**
     * More than one article switches to ACTION_SEND_MULTIPLE and the plural text, e.g. "User wants
     * to share 2 articles with you." In the link modes, each article adds a blank line, its title
     * and its URL to that text.
     */
    public void sharePdf(int shareMode, final SearchResult... articles) {
        Intent intent;
        String text = "", title = "";
        intent = new Intent(Intent.ACTION_SEND);

        //client wants to share multiple articles
        if (articles.length > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            title = "CORE Mobile: shared articles";
            text = "User wants to share " + articles.length + " articles with you.";
        } else {
            //client wants to share a single article
            title = "CORE Mobile: shared article";
            text = "User wants to share an article with you.";
        }

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

        switch (shareMode) {
            case SHARE_MODE_PDF:
                intent.setType("application/pdf");
                ArrayList<Uri> streams = new ArrayList<Uri>();
                for (SearchResult article : articles) {
                    // Each stored pdfPath is parsed as a Uri, so each article must already have a
                    // path set by a download.
                    streams.add(Uri.parse(article.pdfPath));
                }
                // ACTION_SEND takes one stream, ACTION_SEND_MULTIPLE the list of them.
                if (articles.length > 1)
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
                else if (articles.length == 1)
                    intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
                break;
            case SHARE_MODE_PDF_LINK:
                intent.setType("text/plain");
                for (SearchResult article : articles) {
                    text += "\n\n" + article.title + ":\n" + getPdfURI(article).toString();
                }
                break;
            case SHARE_MODE_ARTICLE_LINK:
                intent.setType("text/plain");
                for (SearchResult article : articles) {
                    text += "\n\n" + article.title + ":\n" + getResultURI(article).toString();
                }
                break;
            default:
                break;
        }

        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // Wrapping the intent in a chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Callbacks are posted through the Handler created with the XMLRPCMethod, so they run on the
     * thread that built it. onSuccess gets the wrapped reply. onNoConnection is called for any
     * failed call, because every method here passes showWarnings as true.
     */
    public static interface SearchCallback {

        public void onSuccess(SearchResults results);

        public void onNoConnection();
    }
}
