package com.brabefen.luna.model.intermediary;

import biweekly.util.DayOfWeek;
import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.schedule.Rule;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.List;

/**
 * An access rule as the database keeps it between syncs, one row per rule id. Times are UTC
 * milliseconds; the rule's days are kept comma-separated in one column.
 */
@Table(database = ModelDatabase.class)
public class RuleData extends BaseModel {

    @Column
    @PrimaryKey
    String ruleID;

    @Column
    String type;

    @Column
    long startTime;

    @Column
    long endTime;

    @Column
    String recurrenceDays;

    @Column
    String timezone;

    public RuleData() {
    }

    public RuleData(Rule rule) {
        ruleID = rule.getIdentifier();
        type = rule.getType().name();
        startTime = rule.getStartTime().getMillis();
        endTime = rule.getEndTime().getMillis();
        List<String> days = new ArrayList<>();
        for (DayOfWeek day : rule.getRecurrenceDays()) {
            days.add(day.name());
        }
        recurrenceDays = String.join(",", days);
        timezone = rule.getTimezone().getID();
    }
}
