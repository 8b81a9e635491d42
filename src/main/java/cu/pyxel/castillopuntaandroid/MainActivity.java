/*
 * Opens a stored data folder's index.html in the org.mozilla.firefox package, but only when that
 * package is installed at or above a minimum version code. If the package is missing or too old,
 * the screen offers to install an APK bundled in assets. If the folder is unset or invalid, it
 * offers a folder picker instead. The folder path lives in the "multimedia_punta" preferences
 * under "dataDir": getDataDirectory reads it, checkDirectory validates it by looking for
 * index.html, and onFileSelectedListener writes it after a valid pick. onCreate runs the check
 * once, onResume repeats it on later resumes, and openMultimedia launches the browser.
 */
package cu.pyxel.castillopuntaandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity
{
    /**
     * Holds this activity so the anonymous click listeners can pass it to the dialog as its
     * context.
     */
    private Activity parche = this;
    /**
     * True only until the first onResume ends, so onResume skips the check onCreate has just done
     * and repeats it only on later resumes, such as returning from the package installer.
     */
    private boolean created = true;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Browser present at the required version leads to the data check; otherwise the install
        // panel is shown.
        boolean installed = appInstalledOrNot("org.mozilla.firefox");
        if(installed)
        {
            String dataDirectory = getDataDirectory();
            // A null value means no folder was ever saved, and a saved folder without index.html
            // is treated the same way. The trailing "/" is needed because checkDirectory appends
            // "index.html" directly.
            if((dataDirectory == null) || (!checkDirectory(dataDirectory+"/")))
            {
                findViewById(R.id.noData).setVisibility(View.VISIBLE);
                findViewById(R.id.btnBuscar).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Folder mode makes the user pick a directory rather than a file, starting
                        // at /mnt/sdcard; the pick is handled by onFileSelectedListener.
                        FileChooserDialog dialog = new FileChooserDialog(parche, "/mnt/sdcard");
                        dialog.addListener(onFileSelectedListener);
                        dialog.setCancelable(true);
                        dialog.setFolderMode(true);
                        dialog.show();
                    }
                });
            }
            else
            {
                finish();
                openMultimedia("file://" + dataDirectory + "/index.html");
            }
        }
        else
        {
            findViewById(R.id.noFirefox).setVisibility(View.VISIBLE);
            findViewById(R.id.btnInstalar).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    installFirefox();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!created)
        {
            // Removes the APK copied by installFirefox whether or not installing succeeded; the
            // result of delete is ignored, so a missing file does no harm.
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/firefox41.apk");
            f.delete();

            // The install panel is hidden before the recheck and shown again, with a toast, if the
            // browser is still not acceptable.
            findViewById(R.id.noFirefox).setVisibility(View.GONE);
            boolean installed = appInstalledOrNot("org.mozilla.firefox");
            if(installed)
            {
                String dataDirectory = getDataDirectory();
                if((dataDirectory == null) || (!checkDirectory(dataDirectory+"/")))
                {
                    findViewById(R.id.noData).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnBuscar).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            FileChooserDialog dialog = new FileChooserDialog(parche, "/mnt/sdcard");
                            dialog.addListener(onFileSelectedListener);
                            dialog.setCancelable(true);
                            dialog.setFolderMode(true);
                            dialog.show();
                        }
                    });
                }
                else
                {
                    finish();
                    openMultimedia("file://" + dataDirectory + "/index.html");
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Se requiere Firefox 41+", Toast.LENGTH_SHORT).show();
                findViewById(R.id.noFirefox).setVisibility(View.VISIBLE);
            }
        }
        // Set after the first pass so every later resume performs the check.
        created = false;
    }

    private boolean appInstalledOrNot(String packageName)
    {
        PackageManager packageManager = getPackageManager();
        try
        {
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // A package with a version code below this threshold is reported exactly as if it were
            // absent.
            if(pinfo.versionCode >= 2015091726)
                return true;
            else
                return false;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private void installFirefox()
    {
        if(!copyAssets("firefox.apk", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/firefox41.apk"))
        {
            Toast.makeText(getApplicationContext(), "No se pudo copiar Firefox", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Download/firefox41.apk"),"application/vnd.android.package-archive");
        // Hands off to the system installer; onResume rechecks the browser when the user comes
        // back.
        startActivity(promptInstall);
    }

    private boolean copyAssets(String from, String to)
    {
        AssetManager assetManager = getAssets();
        // Try-with-resources closes both streams on failure too; any exception, such as a missing
        // asset or unwritable destination, is logged and turned into false.
        try (InputStream in = assetManager.open(from); OutputStream out = new FileOutputStream(to))
        {
            int read;
            byte[] buffer = new byte[1024];
            // read returns -1 at the end, and only the bytes actually read are written, so a final
            // chunk of, say, 300 bytes is not padded to 1024.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            out.flush();
            out.close();
            return true;
        }
        catch (Exception e) {
            Log.e("PEPE", e.getMessage());
            return false;
        }
    }

    private String getDataDirectory()
    {
        SharedPreferences sp = getSharedPreferences("multimedia_punta", MODE_PRIVATE);
        // The null default is how callers detect that no folder has been saved yet.
        return sp.getString("dataDir", null);
    }

    private void openMultimedia(String url)
    {
        // Targets the browser's App component explicitly and passes the URL both as a "--url="
        // extra and as intent data; NEW_TASK starts it in its own task.
        final Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setComponent(new ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App"));
        intent.setAction("org.mozilla.gecko.BOOKMARK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("args", "--url=" + url);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private boolean checkDirectory(String directory)
    {
        // The argument must end with a separator: "/a/b/" becomes "/a/b/index.html".
        return new File(directory + "index.html").exists();
    }

    private FileChooserDialog.OnFileSelectedListener onFileSelectedListener = new FileChooserDialog.OnFileSelectedListener()
    {
        public void onFileSelected(Dialog source, File file)
        {
            // Only folders holding index.html are accepted; otherwise a toast is shown and the
            // dialog stays open.
            if(checkDirectory(file.getAbsolutePath()+"/"))
            {
                source.hide();

                // A veces viene por sdcard.
                String origin = file.getAbsolutePath();
                // Alternate mount prefixes are rewritten to /storage/emulated/0 before saving. For
                // example, "/mnt/sdcard/Multimedia" split on "/mnt/sdcard/" gives ["",
                // "Multimedia"], so origin becomes "/storage/emulated/0/Multimedia". Paths with
                // none of the three prefixes are stored unchanged.
                if(origin.startsWith("/mnt/sdcard/"))
                {
                    String[] originSplitted = origin.split("/mnt/sdcard/");
                    origin = "/storage/emulated/0/" + originSplitted[1];
                }
                else if(origin.startsWith("/sdcard/"))
                {
                    String[] originSplitted = origin.split("/sdcard/");
                    origin = "/storage/emulated/0/" + originSplitted[1];
                }
                else if(origin.startsWith("/storage/sdcard0/"))
                {
                    String[] originSplitted = origin.split("/storage/sdcard0/");
                    origin = "/storage/emulated/0/" + originSplitted[1];
                }

                SharedPreferences sp = getSharedPreferences("multimedia_punta", MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("dataDir", origin);
                // commit writes synchronously, so the path is stored before the screen finishes
                // and the browser starts.
                e.commit();

                finish();
                openMultimedia("file://" + origin + "/index.html");
            }
            else
                Toast.makeText(getBaseContext(), "No se encontron los datos de la multimedia.",
                        Toast.LENGTH_LONG).show();
        }
        // Called when a file is created in the dialog; it only hides the dialog and reports the
        // name, saving no path.
        public void onFileSelected(Dialog source, File folder, String name)
        {
            source.hide();
            Toast.makeText(getApplicationContext(),
                    "Archivo creado: " + folder.getName() + "/" + name, Toast.LENGTH_LONG).show();
        }
    };
}
