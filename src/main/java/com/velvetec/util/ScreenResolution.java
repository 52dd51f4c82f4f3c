package com.velvetec.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

@TargetApi (13)
public class ScreenResolution
{

    private Handler hnd;

    /**
     * - Executes {@link com.velvetec.util.ScreenResolution.ScreenResInfo} to request a Screen Resolution info
     * 
     * @param handler
     *            - handler is the communication channel between a calling thread and {@link com.velvetec.util.ScreenResolution}
     */
    public void requestScreenResolutionInfo(Handler handler)
    {
        hnd = handler;
        // Each call starts a new task, and hnd is shared: a second call before the first finishes
        // sends both results to the newer handler.
        new ScreenResInfo().execute();
    }

    /**
     * AsyncTask class that accomplishes a screen resolution detecting
     * 
     */
    private class ScreenResInfo extends AsyncTask<Void, Void, Point>
    {
        @Override
        protected Point doInBackground(Void ... arg0)
        {
            Point p = null;

            // Below API 13, p stays null and the handler receives a message whose obj is null.
            if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                WindowManager wm = (WindowManager) WeakContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
     
                p = new Point();
                DisplayMetrics dMetrics = new DisplayMetrics();
          
                display.getMetrics(dMetrics);
                p.x = dMetrics.widthPixels; 
                p.y = dMetrics.heightPixels;
            }
          
            return p;
        }

        @Override
        protected void onPostExecute(Point p)
        {
            super.onPostExecute(p);

            Message mes = Message.obtain();
            // message id for the screen resolution result
            mes.what = 109;
            mes.obj = p;

            // onPostExecute runs on the main thread, so the handler receives the point there.
            hnd.sendMessage(mes);
        }
    }

}
