/*
 * Plain fields that Gson fills by matching their names to the answer's keys, so a renamed field
 * silently stays at its default. Keys missing from the answer leave numbers at 0 and objects and
 * lists null, so readers must check them. Personal bests arrive as separate lists per sport. The
 * get...List helpers widen them to lists of TypeBestItem so they can share one list of cards, each
 * card telling its kind through getItemType.
 */
package com.tortavia.cling.map.heatadapter;

import java.util.ArrayList;

/**
 * The "data" of a data/stats/trail answer, read with Gson: totals of the period, one Every per
 * day (or month of a year), totals per sport type, this period against the last one, and the
 * personal bests per class. Distances are in metres, durations and times in seconds.
 */
public class TrailReportBean {
    private int days;
    private int times;
    private int calories;
    private int coins;
    private ArrayList<Every> every;
    private ArrayList<TypeTotalItem> type_total;
    private CompareItem compare_distance;
    private CompareItem compare_calories;
    private TypeBest type_best;

    public int getDays() { return days; }
    public int getTimes() { return times; }
    public int getCalories() { return calories; }
    public int getCoins() { return coins; }
    /**
     * The list is returned as held, so changes made through it change this bean.
     */
    public ArrayList<Every> getEvery() { return every; }
    public ArrayList<TypeTotalItem> getType_total() { return type_total; }
    public CompareItem getCompare_distance() { return compare_distance; }
    public CompareItem getCompare_calories() { return compare_calories; }
    public TypeBest getType_best() { return type_best; }

    public static class Every {
        private int num;
        private int calories;
        private int coins;

        public int getNum() { return num; }
        public int getCalories() { return calories; }
        public int getCoins() { return coins; }
    }

    public static class TypeTotalItem {
        private int type;
        private int count;
        private long duration;
        private int calories;
        private int distance;
        private double percent;

        public int getType() { return type; }
        public int getCount() { return count; }
        public long getDuration() { return duration; }
        public int getCalories() { return calories; }
        public int getDistance() { return distance; }
        /**
         * Passed on as given; its scale comes from the answer and is not computed here.
         */
        public double getPercent() { return percent; }
    }

    public static class CompareItem {
        private int this_data;
        /**
         * this_data is the current period's total and last_data the previous one's; for example,
         * 5000 against 4000 is a rise of 1000.
         */
        private int last_data;

        public int getThis_data() { return this_data; }
        public int getLast_data() { return last_data; }
    }

    public static class TypeBest {
        private ArrayList<TypeBestRunItem> run;
        /**
         * Swim is a single object rather than a list like the others, so it has no list helper.
         */
        private TypeBestSwim swim;
        private ArrayList<TypeBestCyclingItem> cycling;
        private ArrayList<TypeBestFitnessItem> fitness;

        public ArrayList<TypeBestRunItem> getRun() { return run; }
        public TypeBestSwim getSwim() { return swim; }
        public ArrayList<TypeBestCyclingItem> getCycling() { return cycling; }
        public ArrayList<TypeBestFitnessItem> getFitness() { return fitness; }

        /**
         * A new list is needed because in Java an ArrayList of a subclass is not an
         * ArrayList<TypeBestItem>. The copy holds the same items, so adding to or removing from
         * one list leaves the other alone. A null argument throws NullPointerException.
         */
        public ArrayList<TypeBestItem> getRunList(ArrayList<TypeBestRunItem> items) { return new ArrayList<TypeBestItem>(items); }
        public ArrayList<TypeBestItem> getCyclingList(ArrayList<TypeBestCyclingItem> items) { return new ArrayList<TypeBestItem>(items); }
        public ArrayList<TypeBestItem> getFitnessList(ArrayList<TypeBestFitnessItem> items) { return new ArrayList<TypeBestItem>(items); }
    }

    /** One personal-best card: its item type (10 run, 11 swim, 12 cycling, 13 fitness) picks the card. */
    public abstract static class TypeBestItem {
        /**
         * Comes from the answer and is the card's sport type; getSportType returns the same value.
         */
        private int type;
        /** Not in the answer: the screens copy the calorie total of the sport type in for sorting. */
        private transient int calories;

        public int getType() { return type; }
        public int getSportType() { return type; }
        /**
         * Stays 0 until setCalories, since Gson skips transient fields.
         */
        public int getCalories() { return calories; }
        public void setCalories(int calories) { this.calories = calories; }
        /**
         * Each subclass returns a constant instead of a field, so the card's kind is known even
         * when the answer lacks type.
         */
        public abstract int getItemType();
    }

    /**
     * Shared by every detail; each subclass adds the figure its best is measured by.
     */
    public static class TypeBestItemDetail {
        private long time;
        private long duration;

        public long getTime() { return time; }
        public long getDuration() { return duration; }
    }

    public static class TypeBestRunItemDetail extends TypeBestItemDetail {
        private int count;
        private int distance;
        private long pace;

        public int getCount() { return count; }
        public int getDistance() { return distance; }
        public long getPace() { return pace; }
    }

    /**
     * Holds one detail per kind of best; a best the answer leaves out stays null.
     */
    public static class TypeBestRunItem extends TypeBestItem {
        private TypeBestRunItemDetail best_distance;
        private TypeBestRunItemDetail best_pace;
        private TypeBestRunItemDetail best_duration;
        private TypeBestRunItemDetail km_5;
        private TypeBestRunItemDetail km_10;
        private TypeBestRunItemDetail km_21;
        private TypeBestRunItemDetail km_42;

        public int getItemType() { return 10; }
        public TypeBestRunItemDetail getBest_distance() { return best_distance; }
        public TypeBestRunItemDetail getBest_pace() { return best_pace; }
        public TypeBestRunItemDetail getBest_duration() { return best_duration; }
        public TypeBestRunItemDetail getKm_5() { return km_5; }
        public TypeBestRunItemDetail getKm_10() { return km_10; }
        public TypeBestRunItemDetail getKm_21() { return km_21; }
        public TypeBestRunItemDetail getKm_42() { return km_42; }
    }

    public static class TypeBestSwimDetail extends TypeBestItemDetail {
        private int stroke;
        private int swolf;

        public int getStroke() { return stroke; }
        public int getSwolf() { return swolf; }
    }

    public static class TypeBestSwim extends TypeBestItem {
        private TypeBestSwimDetail best_stroke;
        private TypeBestSwimDetail best_swolf;
        private TypeBestSwimDetail best_duration;

        public int getItemType() { return 11; }
        public TypeBestSwimDetail getBest_stroke() { return best_stroke; }
        public TypeBestSwimDetail getBest_swolf() { return best_swolf; }
        public TypeBestSwimDetail getBest_duration() { return best_duration; }
    }

    public static class TypeBestCyclingItemDetail extends TypeBestItemDetail {
        private int distance;

        public int getDistance() { return distance; }
    }

    public static class TypeBestCyclingItem extends TypeBestItem {
        private TypeBestCyclingItemDetail best_distance;
        private TypeBestCyclingItemDetail best_duration;

        public int getItemType() { return 12; }
        public TypeBestCyclingItemDetail getBest_distance() { return best_distance; }
        public TypeBestCyclingItemDetail getBest_duration() { return best_duration; }
    }

    public static class TypeBestFitnessDetail extends TypeBestItemDetail {
        private int calories;

        public int getCalories() { return calories; }
    }

    public static class TypeBestFitnessItem extends TypeBestItem {
        private TypeBestFitnessDetail best_calories;
        private TypeBestFitnessDetail best_duration;

        public int getItemType() { return 13; }
        public TypeBestFitnessDetail getBest_calories() { return best_calories; }
        public TypeBestFitnessDetail getBest_duration() { return best_duration; }
    }
}
