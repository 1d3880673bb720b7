/*
 * Maps a "year-month-day" birthday string to the string resource id of its zodiac sign. It uses
 * two parallel tables: the sign that begins in each month, and the day on which it begins.
 */
package com.brivanix.kuaiya.ui.activity.profile;

import com.brivanix.kuaiya.R;

public class ConstellationUtil {

    public enum Constellation {

        Capricorn(1, R.string.capricorn), //摩羯
        Aquarius(2, R.string.aquarius), //水瓶
        Pisces(3, R.string.pisces), //双鱼
        Aries(4, R.string.aries), //白羊
        Taurus(5, R.string.taurus), //金牛
        Gemini(6, R.string.gemini), //双子
        Cancer(7, R.string.cancer), //巨蟹
        Leo(8, R.string.leo), //狮子
        Virgo(9, R.string.virgo), //处女
        Libra(10, R.string.libra), //天秤
        Scorpio(11, R.string.scorpio), //天蝎
        Sagittarius(12, R.string.sagittarius); //射手
        private int id;
        private int nameResId;

        Constellation(int id, int nameResId){
            this.id = id;
            this.nameResId = nameResId;
        }

        public int getNameResId(){
            return nameResId;
        }
    }

    /**
     * Returns 0 for null or blank input, input without exactly three dash-separated parts, month 0
     * or above 12, or day 0. A part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    public static int getConstellationFromDate(String birthday){
        int result = 0;
        if (birthday != null && birthday.trim().length() != 0){
            String dateSegs[] = birthday.split("-");
            if (dateSegs.length == 3){
                int month = Integer.parseInt(dateSegs[1]);
                int day = Integer.parseInt(dateSegs[2]);
                if (month == 0 || day == 0 || month > 12) return result;
                // A day before the month's boundary belongs to the previous month's sign. For
                // "1990-03-25", 25 ≥ dayBoundaries[2] = 21, so month stays 3 and the result is
                // Aries. For "1990-01-10", 10 < 21, so month becomes 0 and the result falls to
                // index 11, Capricorn.
                if (day < dayBoundaries[month - 1]){
                    month -= 1;
                }
                if (month > 0){
                    result = constellations[month - 1].getNameResId();
                }else{
                    result = constellations[11].getNameResId();
                }
            }
        }
        return result;
    }

    /**
     * Entry i is the sign that begins in month i+1, which is why index 11, Capricorn, also covers
     * early January.
     */
    public static final Constellation [] constellations = {
            Constellation.Aquarius, Constellation.Pisces, Constellation.Aries,
            Constellation.Taurus, Constellation.Gemini, Constellation.Cancer,
            Constellation.Leo, Constellation.Virgo, Constellation.Libra,
            Constellation.Scorpio, Constellation.Sagittarius, Constellation.Capricorn };

    /**
     * Entry i is the day in month i+1 on which that month's sign in constellations begins.
     */
    public static final int[] dayBoundaries = {21, 20, 21,
            21, 22, 22,
            23, 24, 24,
            24, 23, 22};
}
