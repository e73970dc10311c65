package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.galnefen.facerecognitionlibrary.OverlayView;

import app.camera.Ids;
import app.camera.Layouts;

/**
 * View binding for the activity layout.
 */
public final class ActivityLayoutBinding {
    private final ConstraintLayout rootView;
    
    public final TextView previewTitle;
    
    public final ImageView imageFirst;
    
    public final ImageView imageSecond;
    
    public final ImageView imageThird;
    
    public final ImageView imageFourth;
    
    /**
     * This lookup is typed as the AppCompat class, so a plain ImageView under this ID fails the
     * cast in bind.
     */
    public final AppCompatImageView imageFifth;
    
    public final AppCompatTextView titleText;
    
    public final AppCompatTextView textNameFirst;
    
    public final OverlayView overlayView;
    
    public final TextView textNameSecond;
    
    public final TextView textStatusFirst;
    
    public final PreviewView previewView;
    
    private ActivityLayoutBinding(ConstraintLayout rootView,
            TextView previewTitle,
            ImageView imageFirst,
            ImageView imageSecond,
            ImageView imageThird,
            ImageView imageFourth,
            AppCompatImageView imageFifth,
            AppCompatTextView titleText,
            AppCompatTextView textNameFirst,
            OverlayView overlayView,
            TextView textNameSecond,
            TextView textStatusFirst,
            PreviewView previewView) {
        this.rootView = rootView;
        this.previewTitle = previewTitle;
        this.imageFirst = imageFirst;
        this.imageSecond = imageSecond;
        this.imageThird = imageThird;
        this.imageFourth = imageFourth;
        this.imageFifth = imageFifth;
        this.titleText = titleText;
        this.textNameFirst = textNameFirst;
        this.overlayView = overlayView;
        this.textNameSecond = textNameSecond;
        this.textStatusFirst = textStatusFirst;
        this.previewView = previewView;
    }
    
    /**
     * This is the inflated layout's root view, the one to attach or set as content.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static ActivityLayoutBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's own layout parameters are not resolved against any container.
        return inflate(inflater, null, false);
    }
    
    public static ActivityLayoutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only to resolve layout parameters, and attaching is done separately
        // below. attachToParent with a null parent throws.
        View root = inflater.inflate(Layouts.activityLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    /**
     * Every lookup searches beneath rootView, not rootView itself. A view of the wrong type under
     * a listed ID throws ClassCastException at its assignment, not the missing-view error.
     */
    public static ActivityLayoutBinding bind(View rootView) {
        // Looks up each required view in order; the first missing one is reported by its ID.
        int id;
        // Any failed lookup breaks out of this block with id still set to that view's ID. Only a
        // complete set of views reaches the return.
        missingId: {
            id = Ids.previewTitle;
            TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
            if (previewTitle == null) {
                break missingId;
            }
            
            id = Ids.imageFirst;
            ImageView imageFirst = ViewBindings.findChildViewById(rootView, id);
            if (imageFirst == null) {
                break missingId;
            }
            
            id = Ids.imageSecond;
            ImageView imageSecond = ViewBindings.findChildViewById(rootView, id);
            if (imageSecond == null) {
                break missingId;
            }
            
            id = Ids.imageThird;
            ImageView imageThird = ViewBindings.findChildViewById(rootView, id);
            if (imageThird == null) {
                break missingId;
            }
            
            id = Ids.imageFourth;
            ImageView imageFourth = ViewBindings.findChildViewById(rootView, id);
            if (imageFourth == null) {
                break missingId;
            }
            
            id = Ids.imageFifth;
            AppCompatImageView imageFifth = ViewBindings.findChildViewById(rootView, id);
            if (imageFifth == null) {
                break missingId;
            }
            
            id = Ids.titleText;
            AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            
            id = Ids.textNameFirst;
            AppCompatTextView textNameFirst = ViewBindings.findChildViewById(rootView, id);
            if (textNameFirst == null) {
                break missingId;
            }
            
            id = Ids.overlayView;
            OverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
            if (overlayView == null) {
                break missingId;
            }
            
            id = Ids.textNameSecond;
            TextView textNameSecond = ViewBindings.findChildViewById(rootView, id);
            if (textNameSecond == null) {
                break missingId;
            }
            
            id = Ids.textStatusFirst;
            TextView textStatusFirst = ViewBindings.findChildViewById(rootView, id);
            if (textStatusFirst == null) {
                break missingId;
            }
            
            id = Ids.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }
            
            // The root must be a ConstraintLayout. The cast runs only after all twelve views are
            // found, so a different root throws ClassCastException here.
            return new ActivityLayoutBinding((ConstraintLayout) rootView, previewTitle, imageFirst,
                    imageSecond, imageThird, imageFourth, imageFifth, titleText, textNameFirst,
                    overlayView, textNameSecond, textStatusFirst, previewView);
        }
        // The ID is turned into its resource name for the message. An ID unknown to the resources
        // throws a not-found exception instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
