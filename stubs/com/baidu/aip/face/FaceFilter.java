package com.baidu.aip.face;

import android.graphics.Bitmap;

import com.baidu.idl.facesdk.FaceInfo;

/**
 * Stand-in for the Baidu face SDK's FaceFilter: follows the detected face from frame to frame and
 * reports it to its OnTrackListener as entering, updating or leaving. The picture the stand-in
 * camera gives is taken to be a face photo, so cropFace() gives the whole frame.
 */
public class FaceFilter {

    public enum Event {
        OnEnter,
        OnUpdate,
        OnLeave
    }

    public interface OnTrackListener {
        void onTrack(TrackedModel trackedModel);
    }

    public static class TrackedModel {

        private final Event event;
        private final FaceInfo info;
        private final ImageFrame frame;

        TrackedModel(Event event, FaceInfo info, ImageFrame frame) {
            this.event = event;
            this.info = info;
            this.frame = frame;
        }

        /**
         * True while the face is in view.
         */
        public boolean meetCriteria() {
            return event != Event.OnLeave;
        }

        public Event getEvent() {
            return event;
        }

        public Bitmap cropFace() {
            return Bitmap.createBitmap(frame.getArgb(), frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        }

        public ImageFrame getImageFrame() {
            return frame;
        }
    }

    private OnTrackListener onTrackListener;
    private TrackedModel current;

    void setOnTrackListener(OnTrackListener onTrackListener) {
        this.onTrackListener = onTrackListener;
    }

    /**
     * Takes the face of one frame; a null info means no face in it.
     */
    void filter(FaceInfo info, ImageFrame frame) {
        TrackedModel model;
        if (info == null) {
            if (current == null) {
                return;
            }
            model = new TrackedModel(Event.OnLeave, current.info, current.frame);
            current = null;
        } else {
            Event event = (current == null || current.info.face_id != info.face_id) ? Event.OnEnter : Event.OnUpdate;
            model = new TrackedModel(event, info, frame);
            current = model;
        }
        if (onTrackListener != null) {
            onTrackListener.onTrack(model);
        }
    }
}
