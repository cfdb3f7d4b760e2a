/*
 * Shows the lines held by the TemplateLogService singleton as a list, one row per line with its
 * time and message. onCreate asks the service to flush its file before taking the lines, then
 * hands them to LogAdapter, which fills item_log rows.
 */
package org.brineto.enerfy;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LogActivity extends ListActivity {

    private TemplateLogService mLogService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        mLogService = TemplateLogService.getInstance(this);
        mLogService.flushFile();

        List<TemplateLogService.LogLineInfo> loggedLines = mLogService.getLoggedLines();

        LogAdapter adapter = new LogAdapter(this, R.layout.item_log, loggedLines);
        setListAdapter(adapter);

    }

    public class LogAdapter extends ArrayAdapter<TemplateLogService.LogLineInfo> {
        private int _resource;

        public LogAdapter(Context context, int resourceId, List<TemplateLogService.LogLineInfo> objects) {
            super(context, resourceId, objects);
            this._resource = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout newView;

            // Each new row is item_log inflated into a fresh LinearLayout. Every view this adapter
            // hands out is therefore a LinearLayout, so the cast on a recycled convertView holds.
            if (convertView == null) {
                // inflate a new view
                newView = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(_resource, newView, true);
            } else {
                newView = (LinearLayout) convertView;
            }

            // fill in any details dynamically here
            TemplateLogService.LogLineInfo info = getItem(position);

            // text1 shows the log time and text2 the message. Both ids must exist in item_log, or
            // findViewById returns null.
            TextView t1 = (TextView) newView.findViewById(R.id.text1);
            t1.setText(info.getLogTime());

            TextView t2 = (TextView) newView.findViewById(R.id.text2);
            t2.setText(info.getMessage());

            return newView;
        }
    }

}
