/*
 * Base class for one input in an action card. It holds the context and form entry, creates its
 * view lazily, and reports changes upward through a listener. Subclasses supply onCreateView,
 * getData and setData, and can override the price, validation and group-change hooks.
 */
package com.zalvafen.isalehall.inputs;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvafen.isalehall.net.ActionFormData;

import java.lang.ref.WeakReference;

public abstract class InputViewController {

    private View view;
    private Context context;
    private ActionFormData inputData;
    private AutoFormInputListener listener;
    /**
     * Held weakly, so a child does not keep its group alive.
     */
    private WeakReference<InputGroupController> group;

    public void setListener(AutoFormInputListener lis) {
        listener = lis;
    }

    public void setGroup(InputGroupController group) { this.group = new WeakReference<InputGroupController>(group); }

    /**
     * setGroup must be called first. The result is null if the group has been garbage-collected.
     */
    public InputGroupController getGroup() { return group.get(); }

    public AutoFormInputListener getListener() {
        return listener;
    }

    protected InputViewController(Context context, ActionFormData inputData) {
        this.context = context;
        this.inputData = inputData;
    }

    public View getView() {
        if (view == null)
        {
            // onCreateView runs once, on the first call. Later calls return the same view.
            view = onCreateView(getLayoutInflater(), inputData);
        }
        return view;
    }

    protected abstract View onCreateView(LayoutInflater inflater, ActionFormData inputData);
    public abstract Object getData();
    public abstract void setData(Object data);

    protected void onGroupDataChanged() {}

    public float getPrice() {
        return 0;
    }

    public String checkDataError(InputGroupController group) {
        return null;
    }

    public Context getContext() { return context; }

    public ActionFormData getInputData() {
        return inputData;
    }

    public FragmentManager getFragmentManager() {
        // Returns null when the context is not an Activity, so dialogs that need a fragment
        // manager can't be shown from such a context.
        return context instanceof Activity ? ((Activity) context).getFragmentManager() : null;
    }

    public LayoutInflater getLayoutInflater() {
        return (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    protected void notifyPriceChanged() {
        // Both notify methods do nothing until a listener has been set.
        if (listener != null) {
            listener.onPriceChanged();
        }
    }

    protected void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }
}
