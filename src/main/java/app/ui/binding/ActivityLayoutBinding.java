/*
 * Inflates the activity layout and keeps typed references to its twelve child views, so callers
 * reach them without repeated lookups. Both inflate overloads end in bind. bind resolves each view
 * by its ID from Ids and throws on the first absent one, so a built binding never holds a null
 * view. The root must be a ConstraintLayout, because bind casts it before building the binding.
 */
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
    /**
     * Private and exposed only through getRoot; it is the same object bind received, cast to
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    
    public final TextView previewTitle;
    
    public final ImageView faceIcon;
    
    public final ImageView hintIcon;
    
    public final ImageView backButton;
    
    public final ImageView retryButton;
    
    public final AppCompatImageView statusIcon;
    
    public final AppCompatTextView titleText;
    
    public final AppCompatTextView subtitleText;
    
    public final OverlayView overlayView;
    
    public final TextView successText;
    
    public final TextView messageText;
    
    public final PreviewView previewView;
    
    /**
     * Private, so instances come only from bind, which passes every view already checked for null.
     */
    private ActivityLayoutBinding(ConstraintLayout rootView,
            TextView previewTitle,
            ImageView faceIcon,
            ImageView hintIcon,
            ImageView backButton,
            ImageView retryButton,
            AppCompatImageView statusIcon,
            AppCompatTextView titleText,
            AppCompatTextView subtitleText,
            OverlayView overlayView,
            TextView successText,
            TextView messageText,
            PreviewView previewView) {
        this.rootView = rootView;
        this.previewTitle = previewTitle;
        this.faceIcon = faceIcon;
        this.hintIcon = hintIcon;
        this.backButton = backButton;
        this.retryButton = retryButton;
        this.statusIcon = statusIcon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.overlayView = overlayView;
        this.successText = successText;
        this.messageText = messageText;
        this.previewView = previewView;
    }
    
    public ConstraintLayout getRoot() {
        return rootView;
    }
    
    /**
     * Inflates with no parent, so the root is left unattached and gets no layout params from a
     * container.
     */
    public static ActivityLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    public static ActivityLayoutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, because with attachment on it returns the parent
        // rather than the inflated root. Attachment is done by hand below instead, so bind still
        // receives the layout's own root.
        View root = inflater.inflate(Layouts.activityLayout, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    /**
     * Works on any already-inflated view tree, not only one from inflate. Its root must be a
     * ConstraintLayout, or the cast before construction throws ClassCastException after all
     * lookups succeed.
     */
    public static ActivityLayoutBinding bind(View rootView) {
        // Looks up each required view in order; the first missing one is reported by its ID.
        int id;
        // Each break leaves this block with id still set to the view that was not found, skipping
        // the return and falling through to the error path below.
        missingId: {
            id = Ids.previewTitle;
            // findChildViewById searches the descendants of rootView, and its generic result is
            // cast to the declared type, so a view of another class with this ID throws
            // ClassCastException here.
            TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
            if (previewTitle == null) {
                break missingId;
            }
            
            id = Ids.imageFirst;
            ImageView faceIcon = ViewBindings.findChildViewById(rootView, id);
            if (faceIcon == null) {
                break missingId;
            }
            
            id = Ids.imageSecond;
            ImageView hintIcon = ViewBindings.findChildViewById(rootView, id);
            if (hintIcon == null) {
                break missingId;
            }
            
            id = Ids.imageThird;
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            
            id = Ids.imageFourth;
            ImageView retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }
            
            id = Ids.imageFifth;
            AppCompatImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
            if (statusIcon == null) {
                break missingId;
            }
            
            id = Ids.titleText;
            AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }
            
            id = Ids.textNameFirst;
            AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }
            
            id = Ids.overlayView;
            OverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
            if (overlayView == null) {
                break missingId;
            }
            
            id = Ids.textNameSecond;
            TextView successText = ViewBindings.findChildViewById(rootView, id);
            if (successText == null) {
                break missingId;
            }
            
            id = Ids.textStatusFirst;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }
            
            id = Ids.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }
            
            // Reached only when all twelve lookups returned non-null views.
            return new ActivityLayoutBinding((ConstraintLayout) rootView, previewTitle, faceIcon,
                    hintIcon, backButton, retryButton, statusIcon, titleText, subtitleText,
                    overlayView, successText, messageText, previewView);
        }
        // getResourceName turns the numeric ID into its package, type and entry name for the
        // message; an ID unknown to the resources would throw Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
