package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * View binding for the detail layout.
 */
public final class DetailLayoutBinding {
    private final ConstraintLayout rootView;
    
    public final TextView previewTitle;
    
    public final TextView textStatusSecond;
    
    public final ImageView imageFirst;
    
    /**
     * A LinearLayout is required under this ID. Any other view type fails the cast in bind.
     */
    public final LinearLayout contentLayout;
    
    public final ImageView imageSecond;
    
    public final ImageView imageThird;
    
    public final ImageView imageFourth;
    
    /**
     * This lookup is typed as the AppCompat class, so a plain ImageView under this ID fails the
     * cast in bind.
     */
    public final AppCompatImageView imageFifth;
    
    public final AppCompatTextView titleText;
    
    /**
     * This is the same object as getRoot(), exposed a second time under its own field.
     */
    public final ConstraintLayout rootLayout;
    
    public final AppCompatTextView textNameFirst;
    
    public final OverlayView overlayView;
    
    public final TextView textNameSecond;
    
    public final TextView textStatusFirst;
    
    public final PreviewView previewView;
    
    private DetailLayoutBinding(ConstraintLayout rootView, TextView previewTitle,
            TextView textStatusSecond, ImageView imageFirst,
            LinearLayout contentLayout, ImageView imageSecond,
            ImageView imageThird, ImageView imageFourth,
            AppCompatImageView imageFifth, AppCompatTextView titleText,
            ConstraintLayout rootLayout, AppCompatTextView textNameFirst,
            OverlayView overlayView, TextView textNameSecond,
            TextView textStatusFirst, PreviewView previewView) {
        this.rootView = rootView;
        this.previewTitle = previewTitle;
        this.textStatusSecond = textStatusSecond;
        this.imageFirst = imageFirst;
        this.contentLayout = contentLayout;
        this.imageSecond = imageSecond;
        this.imageThird = imageThird;
        this.imageFourth = imageFourth;
        this.imageFifth = imageFifth;
        this.titleText = titleText;
        this.rootLayout = rootLayout;
        this.textNameFirst = textNameFirst;
        this.overlayView = overlayView;
        this.textNameSecond = textNameSecond;
        this.textStatusFirst = textStatusFirst;
        this.previewView = previewView;
    }
    
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    public static DetailLayoutBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's own layout parameters are not resolved against any container.
        return inflate(inflater, null, false);
    }
    
    public static DetailLayoutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed only to resolve layout parameters, and attaching is done separately
        // below. attachToParent with a null parent throws.
        View root = inflater.inflate(Layouts.detailLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    /**
     * Every lookup searches beneath rootView, not rootView itself. A view of the wrong type under
     * a listed ID throws ClassCastException at its assignment, not the missing-view error.
     */
    public static DetailLayoutBinding bind(View rootView) {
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
            
            id = Ids.textStatusSecond;
            TextView textStatusSecond = ViewBindings.findChildViewById(rootView, id);
            if (textStatusSecond == null) {
                break missingId;
            }
            
            id = Ids.imageFirst;
            ImageView imageFirst = ViewBindings.findChildViewById(rootView, id);
            if (imageFirst == null) {
                break missingId;
            }
            
            id = Ids.contentLayout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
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
            
            // The root is cast partway through the lookups. A non-ConstraintLayout root therefore
            // throws ClassCastException once the first eight views are found, before the remaining
            // ones are checked.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;
            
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
            
            // rootLayout is passed twice, so rootView and rootLayout always refer to the same
            // view.
            return new DetailLayoutBinding(rootLayout, previewTitle, textStatusSecond, imageFirst,
                    contentLayout, imageSecond, imageThird, imageFourth, imageFifth, titleText,
                    rootLayout, textNameFirst, overlayView, textNameSecond, textStatusFirst,
                    previewView);
        }
        // The ID is turned into its resource name for the message. An ID unknown to the resources
        // throws a not-found exception instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
