package com.syviza.bookfree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application class named in the manifest: screen themes, the list divider and one Volley
 * request queue for the whole app. The free edition keeps theme 0, the blue gradient.
 */
public class App extends Application {

    private static App mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Java memory and transcoder, no native code: covers load wherever Fresco's native
        // libraries can't.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        req.setTag(tag);
        mRequestQueue.add(req);
    }

    public static void getTheme(Activity activity, RelativeLayout layout) {
        layout.setBackgroundResource(R.drawable.back_gradient_blue);
    }

    public static void getListTheme(Activity activity, RelativeLayout layout) {
        getTheme(activity, layout);
    }

    public static void getListDivider(Activity activity, ListView listView) {
        listView.setDivider(new ColorDrawable(getDivider(activity)));
    }

    public static int getDivider(Context context) {
        return context.getResources().getColor(R.color.gray);
    }
}
