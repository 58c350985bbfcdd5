/*
 * Shows a string as a long custom toast after passing it through an AsyncTask. The background step
 * stores and returns the first argument. The post-execute step, on the UI thread, inflates
 * toast_widget, sets that string as its text and shows it.
 */
package com.telrodor.simplitecapp;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nero.tuneitup.R;

public class ToastTask extends AsyncTask<String, String, String>
{
    String value;

    Context context = null;

    @Override
    protected String doInBackground(String... value)
    {
        return recordValue(value);
    }

    @Override
    protected void onPostExecute(String str)
    {
        showToast(str);
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        reportProgress(values);
    }

    public ToastTask(Context context)
    {
        this.context = context;
    }

    /**
     * Needs at least one argument, since an empty call throws ArrayIndexOutOfBoundsException; any
     * extra arguments are ignored.
     */
    protected String recordValue(String... value)
    {
        this.value = value[0];
        return this.value;
    }

    protected void reportProgress(String... value)
    {
        // AsyncTask's own onProgressUpdate does nothing, so progress updates have no visible
        // effect.
        super.onProgressUpdate(value);
    }

    protected void showToast(String str)
    {
        // Uses the context given to the constructor; a null context throws here.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast_widget, null);
        ViewGroup group = (ViewGroup) layout.findViewById(R.id.toast_layout_root);

        TextView text = (TextView) group.findViewById(R.id.text);
        text.setText(str);

        Toast mToast = new Toast(context);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setView(layout);
        mToast.show();

    }

}
