package com.baidu.aip.face;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.baidu.idl.facesdk.FaceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Baidu face SDK's FaceDetectManager (the detection engine is not on this
 * machine).
 *
 * Once started, a background thread takes a frame from the image source every FRAME_PERIOD_MS and
 * posts it to the main looper, one frame at a time (the next frame is taken only after the last
 * one was handled). On the main thread the frame goes through the pre-processors and is reported
 * to the OnFaceDetectListener: retCode 0 with one FaceInfo centred in the frame (width half the
 * frame's, head straight) when there is a frame, retCode 6 with no infos and no frame when there is
 * none. Then the face goes to the FaceFilter's OnTrackListener. The face id changes whenever the
 * picture changes or comes back after no frame. stop() ends the thread; frames not yet handled are
 * dropped.
 */
public class FaceDetectManager {

    public interface OnFaceDetectListener {
        void onDetectFace(int retCode, FaceInfo[] infos, ImageFrame frame);
    }

    private static final long FRAME_PERIOD_MS = 300;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DetectRegionProcessor> preProcessors = new ArrayList<DetectRegionProcessor>();
    private final FaceFilter faceFilter = new FaceFilter();
    private CameraImageSource imageSource;
    private OnFaceDetectListener onFaceDetectListener;
    private Thread detectThread;

    private ImageFrame lastSourceFrame;
    private int faceId = 0;

    public FaceDetectManager(Context context) {
        this.context = context;
    }

    public void setImageSource(CameraImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        this.onFaceDetectListener = listener;
    }

    public void setOnTrackListener(FaceFilter.OnTrackListener listener) {
        faceFilter.setOnTrackListener(listener);
    }

    public void addPreProcessor(DetectRegionProcessor processor) {
        preProcessors.add(processor);
    }

    public synchronized void start() {
        if (detectThread != null) {
            return;
        }
        detectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runFrames(Thread.currentThread());
            }
        }, "FaceDetectManager");
        detectThread.setDaemon(true);
        detectThread.start();
    }

    public synchronized void stop() {
        if (detectThread != null) {
            detectThread.interrupt();
            detectThread = null;
        }
    }

    private synchronized boolean isRunning(Thread thread) {
        return detectThread == thread;
    }

    private void runFrames(final Thread self) {
        final AtomicBoolean pending = new AtomicBoolean(false);
        while (isRunning(self)) {
            if (!pending.get()) {
                final ImageFrame frame = imageSource == null ? null : imageSource.readFrame();
                pending.set(true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pending.set(false);
                        if (isRunning(self)) {
                            detect(frame);
                        }
                    }
                });
            }
            try {
                Thread.sleep(FRAME_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void detect(ImageFrame sourceFrame) {
        ImageFrame frame = sourceFrame;
        if (frame != null && !preProcessors.isEmpty()) {
            // The same display size the app measures its detect region against.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            for (DetectRegionProcessor processor : preProcessors) {
                frame = processor.process(frame, metrics.widthPixels, metrics.heightPixels);
                if (frame == null) {
                    break;
                }
            }
        }

        if (frame == null) {
            lastSourceFrame = null;
            if (onFaceDetectListener != null) {
                onFaceDetectListener.onDetectFace(6, null, null);
            }
            faceFilter.filter(null, null);
            return;
        }

        if (sourceFrame != lastSourceFrame) {
            faceId++;
            lastSourceFrame = sourceFrame;
        }
        FaceInfo info = new FaceInfo();
        info.face_id = faceId;
        info.mWidth = frame.getWidth() / 2;
        info.mCenter_x = frame.getWidth() / 2;
        info.mCenter_y = frame.getHeight() / 2;
        info.headPose = new float[]{0, 0, 0};
        if (onFaceDetectListener != null) {
            onFaceDetectListener.onDetectFace(0, new FaceInfo[]{info}, frame);
        }
        faceFilter.filter(info, frame);
    }
}
