package com.obteren.bluehour.alarm;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obteren.bluehour.R;
import com.obteren.bluehour.data.AlarmEntry;
import com.obteren.bluehour.data.LocationEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.AlarmEntryTable;
import unnamed.BlueHourDatabase;
import unnamed.CommonUtils;
import unnamed.PreferenceSettings;

/**
 * The list of reminders: a row opens it for editing, its context menu edits or deletes it, and
 * the menu clears the past ones.
 */
public class Alarm_Activity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public final List<AlarmEntry> alarms = new ArrayList<>();
    public final List<String> locationNames = new ArrayList<>();
    public ArrayAdapter<AlarmEntry> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonUtils.setAppLocale(PreferenceSettings.INSTANCE.getLanguage(this), getBaseContext());
        setTheme(PreferenceSettings.INSTANCE.getThemeResource(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.Reminders));

        final String[] events = getResources().getStringArray(R.array.Events_Array);
        final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        adapter = new ArrayAdapter<AlarmEntry>(this, R.layout.alarm_item, alarms) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
                AlarmEntry alarm = getItem(position);
                ((TextView) row.findViewById(R.id.tvLocation)).setText(locationNames.get(position));
                ((TextView) row.findViewById(R.id.tvEvent)).setText(
                        alarm.getEvent() >= 0 && alarm.getEvent() < events.length ? events[alarm.getEvent()] : "");
                ((TextView) row.findViewById(R.id.tvAlarm)).setText(format.format(alarm.getAlarmDate().getTime()));
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.alarmList);
        list.setEmptyView(findViewById(R.id.empty_view));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        registerForContextMenu(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlarms();
    }

    public final void loadAlarms() {
        BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READONLY);
        AlarmEntryTable table = new AlarmEntryTable();
        table.open(this, database);
        alarms.clear();
        locationNames.clear();
        for (AlarmEntry alarm : table.getEntries()) {
            if (alarm.getAlarmDate() != null) {
                alarms.add(alarm);
                locationNames.add(new LocationEntry(alarm.getLocation(), this, database).getName());
            }
        }
        database.close();
        adapter.notifyDataSetChanged();
    }

    public final void editAlarm(AlarmEntry alarm) {
        Intent intent = new Intent(this, Alarm_AddEdit_Activity.class);
        intent.putExtra("edit", true);
        intent.putExtra("alarm_id", alarm.getRowId());
        startActivity(intent);
    }

    public final void deleteAlarms(List<AlarmEntry> toDelete) {
        BlueHourDatabase database = BlueHourDatabase.Companion.getInstance(this, SQLiteDatabase.OPEN_READWRITE);
        for (AlarmEntry alarm : toDelete) {
            CommonUtils.cancelAlarm(alarm.getRowId(), this);
            alarm.deleteFromDatabase(database);
        }
        database.close();
        loadAlarms();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editAlarm(alarms.get(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.alarm_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AlarmEntry alarm = alarms.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == R.id.context_menu_edit) {
            editAlarm(alarm);
            return true;
        } else if (item.getItemId() == R.id.context_menu_delete) {
            List<AlarmEntry> one = new ArrayList<>();
            one.add(alarm);
            deleteAlarms(one);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.alarms_past_clear) {
            List<AlarmEntry> past = new ArrayList<>();
            for (AlarmEntry alarm : alarms) {
                if (alarm.getAlarmDate().before(Calendar.getInstance())) {
                    past.add(alarm);
                }
            }
            deleteAlarms(past);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
