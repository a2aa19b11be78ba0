/*
 * Orders VKAudio objects by date, newest first; any other pair compares as equal.
 */
package kidl.player.is;

import java.util.Comparator;

import kidl.player.is.api.models.VKAudio;

public class SortDate implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        int cmp = 0;
        try {
            if (o1 instanceof VKAudio && o2 instanceof VKAudio) {
                long date1 = ((VKAudio) o1).date;
                long date2 = ((VKAudio) o2).date;

                // For example, date1 5 and date2 9 give 1, so the later item sorts first.
                if (date1 < date2) {
                    cmp = 1;
                } else if (date1 != date2) {
                    cmp = -1;
                }
            }
        } catch (Throwable ignored) {
        }
        return cmp;
    }

}
