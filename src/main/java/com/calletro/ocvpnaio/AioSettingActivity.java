/*
 * Shows the app's settings screen as a preference list, plus a full-screen dialog for choosing
 * which installed apps a white list or black list covers. The activity only hosts PrefFragment,
 * which loads speed-test choices from AioApplication.i and writes each change straight back
 * through its persist methods. Two preferences open dialogs instead. One is an about box that
 * shows extra diagnostic fields after a burst of quick taps. The other is ProxySettingsFragment,
 * which reads an AioSettings object on start, lets the radio group, the check-all box and taps on
 * AppListAdapter rows edit it in memory, and persists it on stop.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AioSettingActivity extends Activity {
    CheckBoxPreference speedBypassISP;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        PrefFragment fragment = new PrefFragment();
        // parent is set here, before the commit, and is passed on to ProxySettingsFragment in
        // showProxySettingsDialog.
        fragment.parent = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content,fragment).commit();
    }

    /**
     * Loads preference_aio, seeds its widgets from AioApplication.i and acts as both the change
     * listener and the click listener for them, dispatching on the preference key.
     */
    public static class PrefFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {
        AioSettingActivity parent;
        /**
         * Counts taps on the about list that come within 800 ms of the previous tap;
         * aboutMagicActive keeps the extra fields from being appended more than once per dialog.
         */
        int aboutMagicCount = 0;
        boolean aboutMagicActive = false;

        /**
         * Appends one key and value row to the about list. Here key is a string resource id
         * resolved by setText(int), while the String overload below takes literal text for the
         * JSON keys.
         */
        private void addAboutList(LinearLayout ll, int key, String value){
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);
            TextView tv = (TextView) v.findViewById(R.id.key);
            tv.setText(key);
            tv.setTypeface(TypeFaceUtils.getTf(getActivity()));

            tv = (TextView) v.findViewById(R.id.value);
            tv.setText(value);
            tv.setTypeface(TypeFaceUtils.getTf(getActivity()));

            ll.addView(v);
        }

        private void addAboutList(LinearLayout ll, String key, String value){
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);
            TextView tv = (TextView) v.findViewById(R.id.key);
            tv.setText(key);
            tv.setTypeface(TypeFaceUtils.getTf(getActivity()));

            tv = (TextView) v.findViewById(R.id.value);
            tv.setText(value);
            tv.setTypeface(TypeFaceUtils.getTf(getActivity()));

            ll.addView(v);
        }

        /**
         * Builds and shows the about dialog, then fills its list; findViewById only finds the
         * dialog's views after show() has installed its content.
         */
        private void showAboutDialog(){
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.about)
                    .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Empty handler: AlertDialog dismisses itself after the button's listener
                        // returns.
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    })
                    .show();
            final LinearLayout ll = (LinearLayout) dlg.findViewById(R.id.about_main);

            addAboutList(ll, R.string.version, BuildConfig.VERSION_CODE + " " + BuildConfig.VERSION_NAME);
            ll.setClickable(true);
            // Reset on every opening so each new dialog starts its own tap count and can show the
            // extra fields again.
            aboutMagicCount = 0;
            aboutMagicActive = false;
            ll.setOnClickListener(new View.OnClickListener() {
                // Starts when the listener is created, so a first tap within 800 ms of the dialog
                // opening already counts.
                long lastClick = System.currentTimeMillis();
                @Override
                public void onClick(View view) {
                    long currentClick = System.currentTimeMillis();
                    // A tap within 800 ms of the last one raises the count; any slower tap resets
                    // it to zero. Example: after a pause, taps at 0, 500, 1000, 1500 and 2000 ms
                    // give counts 0, 1, 2, 3 and 4, so the fifth tap passes the > 3 test.
                    if(currentClick - lastClick < 800)
                        aboutMagicCount++;
                    else
                        aboutMagicCount = 0;
                    lastClick = currentClick;
                    if(aboutMagicCount > 3 && !aboutMagicActive) {
                        LogInfo li = new LogInfo(AioApplication.aioActivity);
                        // Each top-level entry of the extra JSON becomes one row. Values are shown
                        // through JsonElement.toString, so strings keep their JSON quotes and
                        // nested objects appear as JSON text.
                        JsonObject jo = li.genExtra(AioApplication.aioActivity).json;
                        {
                            for(Map.Entry<String, JsonElement> it: jo.entrySet()) {
                                JsonElement e = it.getValue();
                                addAboutList(ll, it.getKey(), e == null ? "" : e.toString());
                            }
                        }
                        aboutMagicActive = true;
                    }
                }
            });

        }

        /**
         * Removes any fragment already shown under the "dialog" tag so only one settings dialog
         * exists. The transaction goes on the back stack so Back pops it, and show() commits ft.
         */
        private void showProxySettingsDialog(){
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ProxySettingsFragment psf = new ProxySettingsFragment();
            psf.parent = parent;
            psf.show(ft, "dialog");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // ListPreference stores its value as a string, so the stored integers are turned into
            // text here and parsed back in onPreferenceChange.
            addPreferencesFromResource(R.xml.preference_aio);
            Preference pref;
            ListPreference lp = (ListPreference) findPreference("speed_test_accu");
            lp.setValue("" + AioApplication.i.getSpeedTestAccuLevel());
            lp.setOnPreferenceChangeListener(this);

            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("speed_test_bypass_isp");
            cbp.setChecked(AioApplication.i.isSpeedTestBypassISP());
            cbp.setOnPreferenceChangeListener(this);

            cbp = (CheckBoxPreference) findPreference("speed_test_anti_obstruction");
            cbp.setChecked(AioApplication.i.isAntiObstruction());
            cbp.setOnPreferenceChangeListener(this);

            lp = (ListPreference) findPreference("speed_test_threads_num");
            lp.setValue("" + AioApplication.i.getSpeedTestThreadsNum());
            lp.setOnPreferenceChangeListener(this);

            // These two preferences only act on click; they hold no value of their own.
            pref = findPreference("about");
            pref.setOnPreferenceClickListener(this);

            pref = findPreference("proxy_settings");
            pref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(preference.getKey().equals("speed_test_accu")){
                // newValue comes from the list's entry values, which parseInt expects to be
                // decimal integers; a non-numeric entry throws NumberFormatException.
                AioApplication.i.persistSpeedTestAccuLevel(Integer.parseInt(newValue.toString()));
            }else if(preference.getKey().equals("speed_test_bypass_isp")){
                // Check box preferences deliver a Boolean, so the cast holds for both check box
                // keys.
                AioApplication.i.persistSpeedTestBypassISP(((Boolean)newValue));
            }else if(preference.getKey().equals("speed_test_anti_obstruction")){
                AioApplication.i.persistAntiObstruction(((Boolean)newValue));
            }else if(preference.getKey().equals("speed_test_threads_num")){
                AioApplication.i.persistSpeedTestThreadsNum(Integer.parseInt(newValue.toString()));
            }
            return true;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if(preference.getKey().equals("about")){
                showAboutDialog();
            }else if(preference.getKey().equals("proxy_settings")){
                showProxySettingsDialog();
            }
            // Returning true marks the click as handled, for these keys and any other.
            return true;
        }

        /**
         * Full-screen dialog that edits the AioSettings held in as. onStart reads as from the
         * preferences before initView runs, the widgets and rows change it in memory, and onStop
         * writes it back. Edits made while the dialog is visible reach storage only when it stops.
         */
        public static class ProxySettingsFragment extends DialogFragment{
            AioSettingActivity parent;

            RecyclerView listView;
            PackageManager pm;
            AioSettings as;
            View rootView;
            AppListAdapter listAdapter;


            /**
             * Builds a fresh wrapper list around every installed app on each call. A new list is
             * needed each time because the AppListAdapter constructor removes non-matching entries
             * from the list it is given.
             */
            public AioAppInfos getAppDatas(){
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                AioAppInfos aais = new AioAppInfos();
                for(ApplicationInfo app:apps){
                    AioAppInfo aai = new AioAppInfo();
                    aai.app = app;
                    aais.apps.add(aai);
                }

                return aais;
            }

            /**
             * Wires the widgets to as. It needs rootView from onCreateView and as from onStart,
             * and it runs again on every start, replacing the adapter and listeners.
             */
            public void initView(){
                // A dialog that the system restores (after a rotation) has no parent set.
                parent = (AioSettingActivity) getActivity();
                pm = parent.getPackageManager();
                listView = (RecyclerView) rootView.findViewById(R.id.app_list_view);
                listView.setHasFixedSize(true);
                // use a linear layout manager
                LinearLayoutManager layoutManager = new LinearLayoutManager(parent);
                listView.setLayoutManager(layoutManager);
                // The first adapter carries no search text, so it lists every installed app.
                resetAdapter(getAppDatas());

                RadioGroup group = (RadioGroup) rootView.findViewById(R.id.app_setting_group);
                // Any earlier check is cleared so that only the button matching the stored flags
                // ends up checked; if app settings are on but neither list mode is set, none is.
                group.clearCheck();

                final RadioButton disableButton = (RadioButton) rootView.findViewById(R.id.disable_app_settings);
                disableButton.setChecked(as.enableAppSettings == false);

                final RadioButton whiteListButton = (RadioButton) rootView.findViewById(R.id.enable_app_whitelist);
                whiteListButton.setChecked(as.enableWhiteListMode);

                final RadioButton blackListButton = (RadioButton) rootView.findViewById(R.id.enable_app_blacklist);
                blackListButton.setChecked(as.enableBlackListMode);


                final CheckBox checkAll = (CheckBox) rootView.findViewById(R.id.checkbox_check_all_apps);

                // Only unchecking does anything. It empties the active mode's list and rebuilds
                // the adapter from the full app list, which also drops any search filter; checking
                // the box changes nothing here.
                checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if(!isChecked){
                            AioAppInfos aais = getAppDatas();
                            if(as.enableWhiteListMode){
                                as.whiteListApps.clear();
                            }else if(as.enableBlackListMode){
                                as.blackListApps.clear();
                            }
                            resetAdapter(aais);
                        }
                    }
                });



                // Each button sets all three flags, so exactly one state holds: off, white list or
                // black list. reloadItems then redraws the rows already bound, without rebuilding
                // the list.
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if(checkedId == disableButton.getId()){
                            as.enableAppSettings = false;
                            as.enableWhiteListMode = false;
                            as.enableBlackListMode = false;
                        }
                        else if(checkedId == whiteListButton.getId()){
                            as.enableAppSettings = true;
                            as.enableWhiteListMode = true;
                            as.enableBlackListMode = false;
                        }else if(checkedId == blackListButton.getId()){
                            as.enableAppSettings = true;
                            as.enableWhiteListMode = false;
                            as.enableBlackListMode = true;
                        }
                        listAdapter.reloadItems();
                    }
                });

                EditText searchTextEdit = (EditText) rootView.findViewById(R.id.app_search_text);
                searchTextEdit.addTextChangedListener(new TextWatcher() {

                    // Time of the most recent edit, shared by every delayed run posted below.
                    long lastTs;

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Debounce: each edit stamps lastTs and posts a check 1100 ms later, and a
                        // run that finds a newer edit returns. Example: edits at 0 and 500 ms post
                        // runs at 1100 and 1600; the first sees 600 ms since the last edit and
                        // returns, while the second sees 1100, not under the limit, and rebuilds
                        // the list.
                        lastTs = System.currentTimeMillis();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long currentTs = System.currentTimeMillis();
                                if((currentTs - lastTs) < 1100){
                                    return;
                                }
                                AioAppInfos aais = getAppDatas();
                                // s is the live Editable, so the run reads the text as it stands
                                // when it fires. A fresh list is used because the adapter filters
                                // it in place.
                                aais.searchText = s.toString();
                                resetAdapter(aais);
                            }
                        }, 1100);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                });

            }

            @Override
            public void onStart() {
                super.onStart();
                // safety check
                Dialog dialog = getDialog();
                if (dialog != null) {
                    // Makes the dialog window fill the screen; getDialog() is null when the
                    // fragment is shown as an embedded view rather than as a dialog.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
                as = AioApplication.i.readJsonPref(AioSettings.class);
                initView();
            }

            @Override
            public void onStop() {
                // Writes back every change made since onStart, before the superclass stops the
                // fragment.
                AioApplication.i.persistJsonPref(as);
                super.onStop();
            }

            /**
             * Replaces the adapter outright. The new one filters aais by its search text and
             * shares as, so checks on rows edit the same sets that onStop persists.
             */
            public void resetAdapter(AioAppInfos aais){
                listAdapter = new AppListAdapter(aais, pm);
                listAdapter.as = as;

                listView.setAdapter(listAdapter);
            }


            @Override
            public View onCreateView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {

                // Keeps the inflated view in rootView for initView to search; onCreateView runs
                // before onStart, so rootView is set by then.
                return rootView = inflater.inflate(R.layout.proxy_settings, container, false);
            }

        }

        /**
         * Shows one row per app in infos, with a check box for the active list mode. as must be
         * set before the first bind because setItemState reads it. items maps each bound position
         * to its holder so reloadItems can refresh those rows.
         */
        public static class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHoder>{
            public AioSettings as;
            public static class AppViewHoder extends RecyclerView.ViewHolder {
                /**
                 * Set in onBindViewHolder to the row the holder currently shows; reloadItems looks
                 * up the app through it.
                 */
                public int position;
                View view;
                ImageView img;
                TextView title;
                TextView pn;
                CheckBox aSwitch;
                RelativeLayout wrap;
                public AppListAdapter adapter;

                public AppViewHoder(View _view){
                    super(_view);
                    view = _view;
                    img = (ImageView) view.findViewById(R.id.app_icon);
                    title = (TextView) view.findViewById(R.id.app_title);
                    pn = (TextView) view.findViewById(R.id.app_package_name);
                    aSwitch = (CheckBox) view.findViewById(R.id.app_item_switch);
                    wrap = (RelativeLayout) view.findViewById(R.id.app_item_wrap);
                }
            }

            LayoutInflater mInflater;
            public PackageManager pm;
            AioAppInfos infos;
            final Map<Integer, AppViewHoder> items = new HashMap<>();


            /**
             * Filters the given list in place when searchText holds non-blank text: an app stays
             * if its lowercased label or package name contains the lowercased search text. The
             * trimmed text only decides whether to filter; matching uses the untrimmed text.
             * Example: the search "Map" keeps a label "Maps" and a package "com.sample.maptool".
             */
            public AppListAdapter(AioAppInfos _infos, PackageManager _pm) {
                infos = _infos;
                pm = _pm;
                Iterator<AioAppInfo> iter = infos.apps.iterator();
                while(iter.hasNext()){
                    AioAppInfo ai = iter.next();
                    if(infos.searchText != null && !infos.searchText.trim().equals("")){
                        String title = ai.app.loadLabel(pm).toString().toLowerCase();
                        if(!title.contains(infos.searchText.toLowerCase())
                                && !ai.app.packageName.toLowerCase().contains(infos.searchText.toLowerCase())){
                            iter.remove();
                        }
                    }
                }

            }

            /**
             * Sets a row's check and enabled state from as. Off unchecks and disables every row;
             * white or black list mode checks the row when its package name is in that mode's set.
             * If app settings are on with neither mode set, the row is left as it was.
             */
            private void setItemState(AppViewHoder holder, AioAppInfo ai){
                View view = holder.view;
                CheckBox aSwitch = view.findViewById(R.id.app_item_switch);
                RelativeLayout wrap = view.findViewById(R.id.app_item_wrap);
                if(!as.enableAppSettings){
                    aSwitch.setChecked(false);
                    wrap.setEnabled(false);
                } else if(as.enableWhiteListMode){
                    wrap.setEnabled(true);
                    aSwitch.setChecked(as.whiteListApps.contains(ai.app.packageName));
                }else if(as.enableBlackListMode){
                    wrap.setEnabled(true);
                    aSwitch.setChecked(as.blackListApps.contains(ai.app.packageName));
                }
            }

            /**
             * Binds one app's icon, label and package name to a holder, then records the holder in
             * items under its position.
             */
            public void add(AioAppInfo ai, AppViewHoder holder){
                holder.img.setImageDrawable(ai.app.loadIcon(pm));
                holder.title.setText(ai.app.loadLabel(pm));
                holder.pn.setText(ai.app.packageName);
                setItemState(holder, ai);

                // The check box itself ignores taps, so taps land on wrap, which toggles the box
                // and keeps the active mode's set in step with it. Sets ignore duplicate adds and
                // removals of missing names.
                holder.aSwitch.setClickable(false);
                holder.wrap.setClickable(true);
                holder.wrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CompoundButton aSwitch = holder.aSwitch;
                        aSwitch.setChecked(!aSwitch.isChecked());
                        boolean checked = aSwitch.isChecked();
                        if(holder.adapter.as.enableWhiteListMode){
                            if(checked){
                                holder.adapter.as.whiteListApps.add(ai.app.packageName);
                            }else{
                                holder.adapter.as.whiteListApps.remove(ai.app.packageName);
                            }
                        }else if(holder.adapter.as.enableBlackListMode){
                            if(checked){
                                holder.adapter.as.blackListApps.add(ai.app.packageName);
                            }else{
                                holder.adapter.as.blackListApps.remove(ai.app.packageName);
                            }
                        }
                    }
                });

                // A holder rebound to another position is stored again under the new key.
                // reloadItems reads vh.position rather than the key, so a holder left under an old
                // key still refreshes with its current app.
                items.put(holder.position, holder);
            }


            /**
             * Reapplies setItemState to every holder bound so far after a mode change; rows bound
             * later get the new state in onBindViewHolder.
             */
            public void reloadItems(){
                for (Map.Entry<Integer, AppViewHoder> entry : items.entrySet()) {
                    AppViewHoder vh = entry.getValue();
                    setItemState(vh, infos.apps.get(vh.position));
                }
            }



            @Override
            public void onBindViewHolder(AppViewHoder viewHolder, int position){
                AioAppInfo ai = infos.apps.get(position);
                // Position must be stored before add, which files the holder under it.
                viewHolder.position = position;
                add(ai, viewHolder);
            }

            @Override
            public AppViewHoder onCreateViewHolder(ViewGroup parent, int viewType){
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.aio_app_item, parent, false);

                AppViewHoder vh = new AppViewHoder(v);
                // Gives the row's click listener a route back to this adapter's as.
                vh.adapter = this;
                return vh;
            }

            @Override
            public int getItemCount(){
                return infos.apps.size();
            }
        }

        /**
         * Wraps one installed app; the adapter reads only app.
         */
        public static class AioAppInfo{
            ApplicationInfo app;
            public boolean isWhiteListed;
            public boolean isBlackListed;
        }

        /**
         * Input to the adapter: the app list and an optional search filter, where null or blank
         * text shows every app.
         */
        public static class AioAppInfos{
            public String searchText;
            List<AioAppInfo> apps = new ArrayList<>();
        }
    }

}
