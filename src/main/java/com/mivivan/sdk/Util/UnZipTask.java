/*
 * Extracts a zip archive into an output directory on a background thread, optionally showing a
 * horizontal progress dialog. The constructor prepares the directory and dialog, onPreExecute
 * shows the dialog, doInBackground runs unzip, and onPostExecute dismisses it. unzip first sums
 * the entry sizes to set the dialog maximum, then streams each file entry through copy into a
 * ProgressReportingOutputStream, whose writes add to the shared mProgress counter and publish it.
 * A result of 0 means failure or a missing input, and a nonzero result is the number of bytes
 * extracted.
 */
package com.mivivan.sdk.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipTask extends AsyncTask<Void, Integer, Long> {

    private final File mInput;
    private final File mOutput;
    private final ProgressDialog mDialog;
    private final Context mContext;

    /**
     * Running byte total across all entries, updated on the worker thread by
     * ProgressReportingOutputStream and published as the dialog progress.
     */
    private int mProgress = 0;
    private final String TAG = "ZipExtractorTask";

    private boolean mReplaceAll;
    private String mSdkVer = null;

    /**
     * A mkdirs failure is only logged and construction continues. A null context means no dialog,
     * so no progress is shown and onPostExecute deletes nothing.
     */
    public UnZipTask(final String in, final String out, final Context context, boolean replaceAll, String sdkVer) {
        SdkUtil.LogInfo("out:"+out+"  in:"+in);
        mSdkVer = sdkVer;
        mInput = new File(in);
        mOutput = new File(out);

        if (!mOutput.exists()) {
            if (!mOutput.mkdirs()) {
                SdkUtil.LogInfo(TAG, "Failed to make directory:" + mOutput.getAbsolutePath());
            }
        }

        if (context != null) {
            mDialog = new ProgressDialog(context);
        } else {
            mDialog = null;
        }
        mContext = context;
        mReplaceAll = replaceAll;
    }

    @Override
    protected Long doInBackground(final Void... params) {
        return this.unzip();
    }

    @Override
    protected void onPostExecute(final Long result) {

        // h5sdk.zip in the app files directory is removed only when a dialog is showing and the
        // result is nonzero; this path is fixed and is not taken from mInput.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            if(result != 0L){
                SdkUtil.LogInfo("h5sdk.zip解压完成删除");
                File f = new File(mContext.getFilesDir()+"/h5sdk.zip");
                if(f.exists()){
                    f.delete();
                }
            }
        }

        if (this.isCancelled()) {
        }
    }

    @Override
    protected void onPreExecute() {
        if (mDialog != null) {
            mDialog.setTitle("Extracting Sdk");
            mDialog.setMessage(mInput.getName());
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        if (mDialog == null) {
            return;
        }

        // Two values are the (start, maximum) pair from unzip's first publish and set the bar's
        // maximum, while one value is the running byte count.
        if (progress.length > 1) {
            mDialog.setMax(progress[1]);
        } else {
            mDialog.setProgress(progress[0]);
        }
    }

    private long unzip() {

        long extractedSize = 0L;
        Enumeration<? extends ZipEntry> entries;
        ZipFile zip = null;
        try {
            // 没有下载的h5sdk文件则不解压
        	if(!mInput.exists()){
        		SdkUtil.LogInfo("h5sdk文件目录不存在");
        		return 0L;
        	}
        	
        	else{
        		SdkUtil.LogInfo("h5sdk文件存在,删除目录文件及子文件");
                // Clears the h5sdk subfolder of the output directory before extracting again.
                String dirPath = mOutput.getPath()+"/h5sdk";
                SdkUtil.clear(new File(dirPath));  //已存在，清理后重新解压
        		SdkUtil.LogInfo("开始解压h5sdk.zip");
        		//开始解压
                zip = new ZipFile(mInput);
                long uncompressedSize = getOriginalSize(zip);
                // Sets the maximum to the total uncompressed size, for example 8000 for entries of
                // 3000 and 5000 bytes, cast to int.
                this.publishProgress(0, (int)uncompressedSize);
                
               
                entries = zip.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // An entry name containing ../ stops the whole extraction with 0, and files
                    // already written stay in place.
                    if(entry.getName().contains("../")) {
                        Log.e("unzip", "it's dangerous!");
                        return 0L;
                    }
                    // Directory entries are skipped, because folders come from each file entry's
                    // parent path.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    File extractFile = new File(mOutput, entry.getName());
                    if (!extractFile.getParentFile().exists()) {
                        SdkUtil.LogInfo(TAG, "make="+extractFile.getParentFile().getAbsolutePath());
                        extractFile.getParentFile().mkdirs();
                    }
                    final ProgressReportingOutputStream outputStream = new ProgressReportingOutputStream(extractFile);
                    int copied = copy(zip.getInputStream(entry), outputStream);
                    outputStream.close();
                    // copy returns -1 on an I/O error, so the partial file is deleted and the task
                    // reports 0.
                    if (copied < 0) {
                        extractFile.delete();
                        return 0L;
                    }
                    extractedSize += copied;
                }
	        }
        }
        catch (ZipException ze) {
            ze.printStackTrace();
            return 0L;
        } catch (IOException e) {
            e.printStackTrace();
            return 0L;
        } finally {
            // A failure to close the archive returns 0 from finally, overriding the size computed
            // above.
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 0L;
            }
        }
        return extractedSize;
    }

    /**
     * Sums the sizes recorded in the zip directory; entries of unknown size (-1) add nothing, so
     * the total can be lower than the bytes actually written.
     */
    private long getOriginalSize(final ZipFile zipFile) {
        final Enumeration<?> initialEntries = zipFile.entries();
        long originalSize = 0L;
        while (initialEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) initialEntries.nextElement();
            if (entry.getSize() >= 0) {
                originalSize += entry.getSize();
            }
        }

        return originalSize;
    }

    /**
     * Copies in 8192-byte chunks and returns the int byte count, or -1 on an IOException. Both
     * streams are closed in every case, which also closes the output stream passed in.
     */
    private int copy(final InputStream input, final OutputStream output) {
        final byte[] buffer = new byte[8192];
        final BufferedInputStream in = new BufferedInputStream(input, 8192);
        final BufferedOutputStream out = new BufferedOutputStream(output, 8192);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, 8192)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            count = -1;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Writes arrive through copy's BufferedOutputStream, so progress is published once for each
     * chunk handed down, not for each byte.
     */
    private final class ProgressReportingOutputStream
            extends FileOutputStream {

        public ProgressReportingOutputStream(final File file)
                throws FileNotFoundException {
            super(file);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount)
                throws IOException {
            super.write(buffer, byteOffset, byteCount);

            // With entries of 3000 and then 5000 bytes, the progress reaches 3000 and then 8000,
            // matching getOriginalSize when every size is known.
            mProgress += byteCount;
            UnZipTask.this.publishProgress(mProgress);
        }
    }
}
