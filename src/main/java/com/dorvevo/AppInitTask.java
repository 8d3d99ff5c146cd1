package com.dorvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * App mode: copies the bundled asset folder LocalBook/ to mediaPath()+"localcache/LocalBook/",
 * where Browser opens local books from API 18 on. A successful copy is remembered in the
 * preferences, so isInit tells the next start that it need not run again.
 */
public class AppInitTask extends AsyncTask<Context, Void, Boolean> {

    public interface AppInitTaskListener {
        void OnInitOk(boolean result);
    }

    private static final String KEY_INIT = "isAppInit";

    private AppInitTaskListener listener;

    public static boolean isInit(Context context) {
        return context.getSharedPreferences(DorveVoActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INIT, false);
    }

    public void setListener(AppInitTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        Context context = params[0];
        try {
            copyAssets(context.getAssets(), "LocalBook", SystemConfig.getInstance().mediaPath() + "localcache/LocalBook");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(DorveVoActivity.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_INIT, true);
        editor.commit();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null)
            listener.OnInitOk(result);
    }

    /**
     * An asset path that lists no children is a file and is copied; otherwise it is a folder
     * and its children are copied into the matching folder.
     */
    private void copyAssets(AssetManager assets, String path, String dest) throws IOException {
        String[] names = assets.list(path);
        if (names.length == 0) {
            InputStream in = assets.open(path);
            FileOutputStream out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            out.close();
            in.close();
        } else {
            new File(dest).mkdirs();
            for (String name : names)
                copyAssets(assets, path + "/" + name, dest + "/" + name);
        }
    }
}
