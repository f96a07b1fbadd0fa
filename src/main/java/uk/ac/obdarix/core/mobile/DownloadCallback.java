/*
 * Lets the starter of a download react once it has finished.
 */
package uk.ac.obdarix.core.mobile;

interface DownloadCallback {
	void downloadFinished();
}
