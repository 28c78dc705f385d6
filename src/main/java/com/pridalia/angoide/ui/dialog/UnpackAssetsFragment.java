/*
 * Shows a retained, non-cancelable progress dialog while a background task installs the Go
 * toolchain bundled in the app's assets: it extracts the archive into the files directory, marks
 * the binaries executable, checks `go version`, builds golint and saves the installed version. The
 * task writes its state straight into this fragment's fields (message, progress, max,
 * indeterminate, finished, failed). It then asks for a redraw through publishProgress or
 * onPostExecute, which call refreshDialog only while the fragment is resumed. onResume calls
 * refreshDialog again, so a change made while paused shows up later. On completion refreshDialog
 * dismisses the dialog and shows either a toast or a crash-report dialog.
 */
package com.pridalia.angoide.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pridalia.angoide.R;
import com.pridalia.angoide.utils.GoRunner;
import com.pridalia.angoide.utils.GoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class UnpackAssetsFragment extends DialogFragment {
  /**
   * Application context, so the result toast can still be shown after refreshDialog has dismissed
   * the dialog.
   */
  private Context appContext;
  /**
   * Shared with UnpackAssetsTask: its worker thread writes these fields, and refreshDialog reads
   * them on the UI thread.
   */
  String message = null;
  boolean indeterminate;
  int progress;
  int max;
  boolean started = false;
  boolean finished = false;
  boolean failed = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    appContext = getActivity().getApplicationContext();

    // Keep this fragment (and its running task) across configuration changes.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setTitle(R.string.unpack_assets_dialog_title);
    progressDialog.setMessage(
        getString(R.string.unpack_assets_dialog_title));
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    setCancelable(false);

    // message is null only the first time; because the instance is retained, a dialog rebuilt
    // after rotation keeps the state the task has already written.
    if(message == null) {
      message = getString(R.string.unpack_assets_dialog_analyzing);
      indeterminate = true;
      finished = false;
    }

    // Deferred, because getDialog() only returns this dialog once onCreateDialog has returned and
    // the dialog is set up.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        refreshDialog();
        // started survives dialog re-creation in the retained fragment, so the task is launched at
        // most once per fragment instance.
        if (!started) {
          started = true;
          new UnpackAssetsTask(UnpackAssetsFragment.this).execute();
        }
      }
    });

    return progressDialog;
  }

  /**
   * Copies the shared fields into the dialog; once finished, it closes the dialog and reports the
   * result instead.
   */
  final void refreshDialog() {
    if(finished) {
      // onResume and the runnable posted in onCreateDialog may both get here; only the first
      // finds the dialog showing.
      if (getDialog() == null || !getDialog().isShowing()) return;
      dismiss();
      if (!failed) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
      } else {
        ConfirmReportCrashDialog.newInstance(message).show(
                getFragmentManager(), "confirmreportdlg");
      }
    } else {
      ProgressDialog dialog = (ProgressDialog) getDialog();
      if (dialog == null) {
        Crashlytics.logException(new RuntimeException("getDialog() returns null."));
      } else {
        dialog.setIndeterminate(indeterminate);
        dialog.setMessage(message);

        // Indeterminate phases (analyzing, permissions, testing, compiling) hide both the count
        // text and the percent text.
        if (indeterminate) {
          dialog.setProgressNumberFormat("");
          dialog.setProgressPercentFormat(null);
        } else {
          // Shows progress/max as counts of compressed archive bytes, for example
          // "1200000/5000000" next to "24%".
          dialog.setProgressNumberFormat("%1d/%2d");
          dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());

          dialog.setProgress(progress);
          dialog.setMax(max);
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshDialog();
  }

  /**
   * Keeps the retained dialog from being dismissed when the view is destroyed.
   */
  @Override
  public void onDestroyView() {
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  /**
   * Static, so it keeps no hidden reference to an outer instance; the explicit fragment reference
   * stays valid because the fragment is retained across configuration changes.
   */
  private static class UnpackAssetsTask extends AsyncTask<Object, Void, Void> {
    final UnpackAssetsFragment fragment;
    Context context;

    private UnpackAssetsTask(UnpackAssetsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Runs on the UI thread while the fragment is attached; the worker thread then uses this
      // application context, since getActivity() may be null there.
      context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
      // While paused or detached the redraw is skipped; onResume replays the latest field values.
      if(!fragment.isResumed() || fragment.getActivity() == null) return;
      fragment.refreshDialog();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private Void runUnpack() {
      GoRunner goRunner = new GoRunner(context);
      File extractToDir = goRunner.context.getFilesDir();
      File installDir = goRunner.getInstallDir();

      try {
        String archive = GoUtils.findGoArchive(context);
        if(archive == null)
          throw new IOException("No golang archive included with AnGoIde!");

        // clear old installation
        if (installDir.exists()) {
          if (installDir.isDirectory()) {
            FileUtils.deleteDirectory(installDir);
          } else {
            FileUtils.forceDelete(installDir);
          }
        }

        fragment.message = context.getString(R.string.unpack_assets_dialog_extracting);
        publishProgress();

        AssetFileDescriptor zipAFD = context.getAssets().openFd(archive);
        // max is the compressed archive length as an int, and unzip adds each entry's compressed
        // size to progress, so the bar approaches max as extraction proceeds.
        fragment.max = (int)(zipAFD.getLength());
        zipAFD.close();
        fragment.progress = 0;
        fragment.indeterminate = false;
        InputStream zipInputStream = context.getAssets().open(archive);
        unzip(zipInputStream, extractToDir);

        fragment.message = context.getString(
                R.string.unpack_assets_dialog_setting_permissions);
        // Back to an indeterminate bar; the short sleep keeps the permissions message visible even
        // when chmod is fast.
        fragment.indeterminate = true;
        publishProgress();
        try {
          Thread.sleep(500); // to display the message
        } catch (InterruptedException e) {
          // ignore
        }

        File pkgToolArmDir = new File(installDir, "pkg/tool/linux_arm");
        List<File> goBinaries = new ArrayList<>(Arrays.asList(pkgToolArmDir.listFiles()));
        Collections.addAll(goBinaries,
                new File(installDir, GoRunner.Tool.GO.path),
                new File(installDir, GoRunner.Tool.GOFMT.path));
        // One binary that cannot be made executable aborts the whole install through the
        // IOException path.
        for (File file : goBinaries) {
          boolean result = file.setExecutable(true);
          if (!result) {
            throw new IOException("Failed to set execute permissions on Go binary " +
                file.getAbsolutePath());
          }
        }

        fragment.message = context.getString(R.string.unpack_assets_dialog_testing);

        publishProgress();
        GoRunner.Result result = goRunner.run(GoRunner.Tool.GO, new String[] {"version" });
        // A null output, or one without "go version go", counts as a broken installation.
        if(result.output == null || !result.output.contains("go version go")) {
          throw new IOException("Could not test go installation. Output: " + result.output);
        }

        fragment.message = context.getString(R.string.unpack_assets_dialog_compiling_golint);
        publishProgress();
        // The golint source lies next to the tool path with a ".go" suffix. A successful `go
        // build` prints nothing, so any non-blank output is treated as failure.
        String golintSource = goRunner.getToolFile(GoRunner.Tool.GOLINT).getAbsolutePath() + ".go";
        result = goRunner.run(GoRunner.Tool.GO, new String[] { "build", golintSource });
        if(result.output == null || !result.output.trim().isEmpty()) {
          throw new IOException("Could not build golint. Output: " + result.output +
                  "; details: " + result.error);
        }
        File golintPath = new File(installDir, GoRunner.Tool.GOLINT.path);
        if(!golintPath.setExecutable(true)) {
          throw new IOException("Failed to set execute permissions on Go binary: " +
                  golintPath.getAbsolutePath());
        }

        // The version comes from the archive name; saving it marks the install complete, whereas
        // the failure path saves null.
        String installedVersion = GoUtils.extractVersion(archive);
        GoUtils.saveInstalledVersion(context, installedVersion);

        fragment.message = context.getString(R.string.unpack_assets_finished_toast,
                installedVersion);
        publishProgress();
      } catch (IOException e) {
        // cleanup
        try {
          // A failed cleanup is ignored, so the error reported is the original exception.
          FileUtils.deleteDirectory(installDir);
        } catch (IOException ignored) { }
        GoUtils.saveInstalledVersion(context, null);

        fragment.failed = true;
        // This text ends up in ConfirmReportCrashDialog, because failed is set.
        fragment.message = "Error: " + e.toString();
        if(e.getCause() != null ) fragment.message += "\nCause: " + e.getCause().toString();
        Crashlytics.logException(e);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void r) {
      super.onPostExecute(r);
      // finished is set before the resumed check, so a fragment that is paused now still dismisses
      // on its next onResume.
      fragment.finished = true;
      if(!fragment.isResumed() || fragment.getActivity() == null) return;
      fragment.refreshDialog();
    }

    @Override
    protected Void doInBackground(Object... args) {
      return runUnpack();
    }

    /**
     * Writes each entry to targetDir/entryName and creates directories for directory entries. A
     * file entry needs its parent directory to exist already, for example from an earlier
     * directory entry.
     */
    private void unzip(InputStream inputStream, File targetDir)
        throws IOException {
      ZipInputStream zipInputStream = null;
      try {
        zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        int count;
        byte[] buffer = new byte[16384];
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
          File file = new File(targetDir, zipEntry.getName());
          if (zipEntry.isDirectory()) {
            FileUtils.forceMkdir(file);
          } else {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = null;
            try {
              bufferedOutputStream = new BufferedOutputStream(
                  fileOutputStream, buffer.length);
              // ZipInputStream.read returns -1 at the end of the current entry, which ends this
              // entry's copy loop.
              while ((count = zipInputStream.read(buffer, 0, buffer.length)) >= 0) {
                bufferedOutputStream.write(buffer, 0, count);
              }
              bufferedOutputStream.flush();
            } finally {
              if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
              }
              fileOutputStream.close();
            }
          }
          // For example, entries of 300 and 500 compressed bytes move progress from 0 to 800;
          // header bytes are not counted, so progress stays a little below max.
          fragment.progress += zipEntry.getCompressedSize();
          publishProgress();
        }
      } finally {
        if (zipInputStream != null) {
          zipInputStream.close();
        }
        // Closes the underlying asset stream as well as the zip wrapper.
        inputStream.close();
      }
    }
  }
}
