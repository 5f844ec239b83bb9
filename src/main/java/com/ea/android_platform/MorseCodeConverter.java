package com.ea.android_platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns text into a vibration pattern in Morse code, in the form Vibrator.vibrate(long[], -1)
 * takes: pauses and pulses in turn, in milliseconds, a pause first. A dot lasts one unit, a dash
 * three; one unit separates the signs of a character, three the characters, seven the words.
 * Characters with no Morse code are left out.
 */
public class MorseCodeConverter
{
    private static final long UNIT = 100;
    private static final long DOT = UNIT;
    private static final long DASH = 3 * UNIT;
    private static final long SIGN_GAP = UNIT;
    private static final long CHARACTER_GAP = 3 * UNIT;
    private static final long WORD_GAP = 7 * UNIT;

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String[] CODES = {
        ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
        "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
        "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."
    };
    private static final Map<Character, String> CODE_OF = new HashMap<Character, String>();
    static
    {
        for (int i = 0; i < CODES.length; i++)
        {
            CODE_OF.put(LETTERS.charAt(i), CODES[i]);
        }
    }

    public static long[] pattern(String text)
    {
        List<Long> timings = new ArrayList<Long>();
        timings.add(0L);
        boolean afterCharacter = false;
        boolean wordEnded = false;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray())
        {
            if (Character.isWhitespace(c))
            {
                wordEnded = afterCharacter;
                continue;
            }
            String code = CODE_OF.get(c);
            if (code == null)
            {
                continue;
            }
            if (afterCharacter)
            {
                timings.add(wordEnded ? WORD_GAP : CHARACTER_GAP);
            }
            for (int i = 0; i < code.length(); i++)
            {
                if (i > 0)
                {
                    timings.add(SIGN_GAP);
                }
                timings.add(code.charAt(i) == '.' ? DOT : DASH);
            }
            afterCharacter = true;
            wordEnded = false;
        }
        long[] pattern = new long[timings.size()];
        for (int i = 0; i < pattern.length; i++)
        {
            pattern[i] = timings.get(i);
        }
        return pattern;
    }
}
