/*
 * A list screen that binds to TemplateService, fills its list from the service's templates once
 * the connection arrives, and returns the chosen template's name to its caller. Each row shows a
 * status word plus the name and version; tapping a row sets RESULT_OK with a "templateName" extra
 * and finishes the activity.
 */
package org.brineto.enerfy;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TemplateActivity extends ListActivity {

    protected boolean           mTemplateBound;
    protected TemplateService   mTemplateService;
    private ArrayList<AppTemplate> mTemplates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        // Until onServiceConnected runs, the list has no adapter and mTemplates is null.
        bindService(new Intent(this, TemplateService.class), _templateServiceCon, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bound in onCreate, whether or not the service has connected since
        unbindService(_templateServiceCon);
    }

    /**
     * Each row is a LinearLayout wrapping the inflated resource, which must contain text1 and
     * text2 views.
     */
    public class TemplateAdapter  extends ArrayAdapter<AppTemplate> {
        private int _resource;

        public TemplateAdapter(Context context, int resource, List<AppTemplate> objects) {
            super(context, resource, objects);
            _resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout view;
            // A recycled row is reused as it is and only its texts are reset; a new row inflates
            // the layout into a fresh wrapper.
            if (convertView == null) {
                view = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(_resource, view, true);

            } else {
                view = (LinearLayout) convertView;
            }

            AppTemplate item = getItem(position);
            String str;
            String statusStr = "";


            // Any status other than these three leaves the status text empty.
            if (item.getTemplateStatus() == AppTemplate.TemplateStatus.Unzipped)
                statusStr = "Ready";
            else if (item.getTemplateStatus() == AppTemplate.TemplateStatus.Downloaded)
                statusStr = "Downloaded";
            else if (item.getTemplateStatus() == AppTemplate.TemplateStatus.OnServer)
                statusStr = "On server";

            // For example, name "basic" with version 4 shows "basic 4".
            str = String.format("%s %d", item.getTemplateName(), item.getTemplateVersion());

            TextView tv = (TextView) view.findViewById(R.id.text1);
            tv.setText(statusStr);

            tv = (TextView) view.findViewById(R.id.text2);
            tv.setText(str);
            return view;
        }
    }
    private ServiceConnection _templateServiceCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            TemplateService.LocalBinder tBinder = (TemplateService.LocalBinder) binder;
            mTemplateService = tBinder.getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };

    /**
     * Copies the service's templates into a new list and sets a fresh adapter; this runs again on
     * each reconnect and replaces the old adapter.
     */
    private void onTemplateBound () {

        mTemplates = new ArrayList<AppTemplate>();
        mTemplates.addAll(mTemplateService.getTemplates());
        setListAdapter(new TemplateAdapter(this, R.layout.item_template, mTemplates));

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mTemplates directly, which lines up with the rows because the
        // adapter wraps this same list.
        String template = mTemplates.get(position).getTemplateName();
        Intent intent = new Intent();
        intent.putExtra("templateName", template);
        setResult(RESULT_OK, intent);
        finish();
    }
}
