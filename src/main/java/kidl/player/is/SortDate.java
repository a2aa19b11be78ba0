package kidl.player.is;

import java.util.Comparator;

import kidl.player.is.api.models.VKAudio;

/**
 * Sorts VKAudio by date, newest first. Any other pair, or any failure, compares as equal. Example:
 * dates 200 and 100 give -1, so 200 comes first.
 */
public class SortDate implements Comparator<Object> {

    @Override
    public int compare(Object arg1, Object arg2) {
        int cmp = 0;
        try {
            if (arg1 instanceof VKAudio && arg2 instanceof VKAudio) {
                long date1 = ((VKAudio) arg1).date;
                long date2 = ((VKAudio) arg2).date;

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
