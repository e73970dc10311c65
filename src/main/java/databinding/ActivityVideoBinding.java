/*
 * Inflates the video screen's layout and keeps typed references to its root ConstraintLayout, its
 * camera preview and its two image buttons. Both inflate overloads end in bind, which finds each
 * child by its id from Ids and throws if one is absent. A binding therefore never holds a null
 * view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import app.camera.Ids;
import app.camera.Layouts;

/**
 * View binding for the video layout.
 */
public final class ActivityVideoBinding {
    private final ConstraintLayout rootView;
    
    public final PreviewView previewView;
    
    public final ImageView flipButton;
    
    public final ImageView closeButton;
    
    private ActivityVideoBinding(ConstraintLayout rootView, PreviewView previewView,
            ImageView flipButton, ImageView closeButton) {
        this.rootView = rootView;
        this.previewView = previewView;
        this.flipButton = flipButton;
        this.closeButton = closeButton;
    }
    
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static ActivityVideoBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static ActivityVideoBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching and adding the root afterwards keeps the returned view as
        // the layout root rather than the parent, which bind then casts to ConstraintLayout.
        View root = inflater.inflate(Layouts.activityVideo, parent, false);
        if (attachToParent) {
            // Passing attachToParent as true needs a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }
    
    /**
     * Looks up each required view beneath rootView; the first missing one is reported by its ID.
     */
    public static ActivityVideoBinding bind(View rootView) {
        // id holds the lookup in progress, so after a break it names the missing view.
        int id;
        missingId: {
            id = Ids.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }
            
            id = Ids.flipButton;
            ImageView flipButton = ViewBindings.findChildViewById(rootView, id);
            if (flipButton == null) {
                break missingId;
            }
            
            id = Ids.closeButton;
            ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }
            
            // Reached only when all three lookups succeed; a root of any other type throws
            // ClassCastException.
            return new ActivityVideoBinding((ConstraintLayout) rootView, previewView, flipButton,
                    closeButton);
        }
        // getResourceName gives the id's full package, type and entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
