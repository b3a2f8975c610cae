/*
 * Builds a grouped contact list by putting a LetterHeader row before the first contact of each
 * letter, taken from the first character of each pinyin initial. Contacts must come sorted by
 * initial, with letters in A–Z order, for each letter to get a single header. Contacts whose
 * initial is not a letter share one '#' header.
 */
package me.torrenor.mobilecg.util;

import java.util.List;

import me.torrenor.mobilecg.database.entity.interfaces.ShowName;
import me.torrenor.mobilecg.model.LetterHeader;
import me.torrenor.mobilecg.util.interfaces.IContactUtils;

/**
 * 联系人工具类
 *
 */
public class ContactUtils implements IContactUtils {

    private static final char FIRST_LETTER = 'A';
    private static final char OTHER_CHAR = '#';

    private static ContactUtils instance_;

    public static ContactUtils getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }
        return instance_;
    }

    public static synchronized ContactUtils newInstance_() {
        if (instance_ == null) {
            instance_ = new ContactUtils();
        }
        return instance_;
    }

    private ContactUtils() {
    }

    @Override
    public void addIndicator(List<Object> cacheWithGroup,
                             ShowName[] cacheWithoutGroup) {
        cacheWithGroup.clear();

        // Starts at '@', one below 'A', so the first lettered contact always advances the cursor
        // and gets a header.
        char currChar = FIRST_LETTER - 1;

        try {
            int count = 1;
            boolean hasPound = false;
            for (ShowName mContact : cacheWithoutGroup) {
                // An empty initial throws here. The catch below then stops the build and leaves
                // cacheWithGroup partly filled.
                char currLetter = mContact.getPinyinInitial().toCharArray()[0];

                if (Utils.isLetter(currLetter)) {
                    boolean lastCharIsNull = false;
                    // The cursor moves up to the contact's letter, ignoring case. For initials A,
                    // A, C: A gets header 1, the second A gets none, and C passes B and gets
                    // header 2. B gets no header.
                    while (String.valueOf(currChar).compareToIgnoreCase(
                            Character.toString(currLetter)) != 0) {
                        currChar++;
                        lastCharIsNull = true;
                    }

                    if (lastCharIsNull) {
                        LetterHeader letterHead = new LetterHeader(count,
                                String.valueOf(currChar));
                        cacheWithGroup.add(letterHead);
                        count++;
                    }
                } else {
                    // The '#' header uses the current count but does not increase it.
                    if (!hasPound) {
                        hasPound = true;

                        LetterHeader letterHead = new LetterHeader(count,
                                String.valueOf(OTHER_CHAR));
                        cacheWithGroup.add(letterHead);
                    }
                }
                cacheWithGroup.add(mContact);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.debug("LocalContactAddIndicatorError : " + e.getMessage());
        }
    }
}
