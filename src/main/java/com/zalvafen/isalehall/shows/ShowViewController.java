/*
 * Base for the display controllers, one per sub-form: each holds one sub-form definition plus the
 * whole action JSON, and its subclass turns them into a view in onCreateView. getView builds that
 * view once and caches it.
 */
package com.zalvafen.isalehall.shows;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

public abstract class ShowViewController {

    private Context context;
    private View view;
    JSONObject listactData;
    JSONObject subformjsobj;

    protected ShowViewController(Context context,JSONObject subformjsobj, JSONObject listactData) {
        this.context = context;
        this.listactData = listactData;
        this.subformjsobj = subformjsobj;
    }

    /**
     * The first call inflates through onCreateView; later calls return the cached view, so the
     * subclass builds it at most once.
     */
    public View getView() {
        if (view == null) {
            view = onCreateView(getLayoutInflater(),subformjsobj,listactData);
        }
        return view;
    }

    public Context getContext() { return context; }

    protected abstract View onCreateView(LayoutInflater inflater,JSONObject subformjsobj, JSONObject listactData);

    public JSONObject getShowData() {
        return listactData;
    }

    /**
     * Null when the context is not an Activity, so callers must check it before showing dialogs.
     */
    public FragmentManager getFragmentManager() {
        return (context instanceof Activity) ? ((Activity)context).getFragmentManager() : null;
    }

    public LayoutInflater getLayoutInflater() { return (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); }

}
