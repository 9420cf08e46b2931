/*
 * Holds constant data only: 240 int constants, each from 0 to 61, and 94 int arrays
 * (styleableSet01 to styleableSet94) of much larger values, one of them empty. Per the class
 * comment, each constant is a position within one of the arrays, but nothing in the code ties a
 * given constant to a given array, so that pairing lives wholly in the callers. The class is
 * abstract and declares no methods, so all members are read statically and there is no instance
 * state. Within each array the values ascend with no repeats, and several arrays share values or
 * match one another exactly.
 */
package app.resources;

/**
 * Attribute index constants and the attribute id arrays they index into.
 */
public abstract class ResourceIds {
    /**
     * Each constant is a static final int set from a literal, which makes it a compile-time
     * constant: the compiler copies its value into every class that reads it, so a changed value
     * here reaches those readers only after they are recompiled. Used as an index, a value must be
     * below the length of the array it is paired with, or the read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int attrRef001 = 32;
    /**
     * The same value recurs under many names; 1 appears here and again at attrRef029, attrRef034
     * and others. Equal values do not make constants interchangeable, because each is only an
     * offset and takes its meaning from the array it is used with.
     */
    public static final int attrRef002 = 1;
    public static final int attrRef003 = 5;
    public static final int attrRef004 = 2;
    public static final int attrRef005 = 22;
    public static final int attrRef006 = 33;
    public static final int attrRef007 = 2;
    public static final int attrRef008 = 6;
    public static final int attrRef009 = 3;
    public static final int attrRef010 = 23;
    public static final int attrRef011 = 34;
    public static final int attrRef012 = 7;
    public static final int attrRef013 = 4;
    public static final int attrRef014 = 24;
    public static final int attrRef015 = 35;
    public static final int attrRef016 = 8;
    public static final int attrRef017 = 5;
    public static final int attrRef018 = 25;
    public static final int attrRef019 = 36;
    public static final int attrRef020 = 9;
    public static final int attrRef021 = 6;
    public static final int attrRef022 = 26;
    public static final int attrRef023 = 38;
    public static final int attrRef024 = 7;
    public static final int attrRef025 = 27;
    /**
     * First constant equal to 0, the first slot of an array. Any non-empty array accepts it, but
     * styleableSet04 has no entries and rejects even this index.
     */
    public static final int attrRef026 = 0;
    public static final int attrRef027 = 39;
    public static final int attrRef028 = 28;
    public static final int attrRef029 = 1;
    public static final int attrRef030 = 40;
    public static final int attrRef031 = 0;
    public static final int attrRef032 = 29;
    public static final int attrRef033 = 2;
    public static final int attrRef034 = 1;
    public static final int attrRef035 = 30;
    public static final int attrRef036 = 3;
    public static final int attrRef037 = 0;
    public static final int attrRef038 = 0;
    public static final int attrRef039 = 31;
    public static final int attrRef040 = 4;
    public static final int attrRef041 = 1;
    public static final int attrRef042 = 1;
    public static final int attrRef043 = 0;
    public static final int attrRef044 = 32;
    public static final int attrRef045 = 5;
    public static final int attrRef046 = 2;
    public static final int attrRef047 = 2;
    public static final int attrRef048 = 1;
    public static final int attrRef049 = 33;
    public static final int attrRef050 = 6;
    public static final int attrRef051 = 3;
    public static final int attrRef052 = 3;
    public static final int attrRef053 = 34;
    public static final int attrRef054 = 7;
    public static final int attrRef055 = 4;
    public static final int attrRef056 = 0;
    public static final int attrRef057 = 35;
    public static final int attrRef058 = 8;
    public static final int attrRef059 = 5;
    public static final int attrRef060 = 1;
    public static final int attrRef061 = 0;
    public static final int attrRef062 = 36;
    public static final int attrRef063 = 9;
    public static final int attrRef064 = 6;
    public static final int attrRef065 = 0;
    public static final int attrRef066 = 1;
    public static final int attrRef067 = 37;
    public static final int attrRef068 = 10;
    public static final int attrRef069 = 0;
    public static final int attrRef070 = 2;
    public static final int attrRef071 = 38;
    public static final int attrRef072 = 11;
    public static final int attrRef073 = 0;
    public static final int attrRef074 = 1;
    public static final int attrRef075 = 3;
    public static final int attrRef076 = 39;
    public static final int attrRef077 = 1;
    public static final int attrRef078 = 4;
    public static final int attrRef079 = 40;
    public static final int attrRef080 = 2;
    public static final int attrRef081 = 0;
    public static final int attrRef082 = 5;
    public static final int attrRef083 = 41;
    public static final int attrRef084 = 3;
    public static final int attrRef085 = 1;
    public static final int attrRef086 = 6;
    public static final int attrRef087 = 42;
    public static final int attrRef088 = 0;
    public static final int attrRef089 = 4;
    public static final int attrRef090 = 2;
    public static final int attrRef091 = 7;
    public static final int attrRef092 = 43;
    public static final int attrRef093 = 2;
    public static final int attrRef094 = 5;
    public static final int attrRef095 = 8;
    public static final int attrRef096 = 44;
    public static final int attrRef097 = 3;
    public static final int attrRef098 = 6;
    public static final int attrRef099 = 9;
    public static final int attrRef100 = 45;
    public static final int attrRef101 = 4;
    public static final int attrRef102 = 7;
    public static final int attrRef103 = 10;
    public static final int attrRef104 = 46;
    public static final int attrRef105 = 5;
    public static final int attrRef106 = 0;
    public static final int attrRef107 = 8;
    public static final int attrRef108 = 12;
    public static final int attrRef109 = 47;
    public static final int attrRef110 = 6;
    public static final int attrRef111 = 1;
    public static final int attrRef112 = 9;
    public static final int attrRef113 = 14;
    public static final int attrRef114 = 48;
    public static final int attrRef115 = 7;
    public static final int attrRef116 = 10;
    public static final int attrRef117 = 49;
    public static final int attrRef118 = 8;
    public static final int attrRef119 = 0;
    public static final int attrRef120 = 11;
    public static final int attrRef121 = 0;
    public static final int attrRef122 = 50;
    public static final int attrRef123 = 9;
    public static final int attrRef124 = 1;
    public static final int attrRef125 = 12;
    public static final int attrRef126 = 51;
    public static final int attrRef127 = 10;
    public static final int attrRef128 = 2;
    public static final int attrRef129 = 13;
    public static final int attrRef130 = 0;
    /**
     * From here on, values of 54 and above appear. Such an index fits only an array with at least
     * 55 entries, and among the arrays below only styleableSet18 (127 entries) and styleableSet87
     * (62 entries) are that long.
     */
    public static final int attrRef131 = 54;
    public static final int attrRef132 = 11;
    public static final int attrRef133 = 3;
    public static final int attrRef134 = 14;
    public static final int attrRef135 = 1;
    public static final int attrRef136 = 55;
    public static final int attrRef137 = 12;
    public static final int attrRef138 = 4;
    public static final int attrRef139 = 15;
    public static final int attrRef140 = 2;
    public static final int attrRef141 = 56;
    public static final int attrRef142 = 13;
    public static final int attrRef143 = 5;
    public static final int attrRef144 = 16;
    public static final int attrRef145 = 0;
    public static final int attrRef146 = 3;
    public static final int attrRef147 = 57;
    public static final int attrRef148 = 14;
    public static final int attrRef149 = 6;
    public static final int attrRef150 = 19;
    public static final int attrRef151 = 4;
    public static final int attrRef152 = 58;
    public static final int attrRef153 = 15;
    public static final int attrRef154 = 7;
    public static final int attrRef155 = 20;
    public static final int attrRef156 = 5;
    public static final int attrRef157 = 59;
    public static final int attrRef158 = 16;
    public static final int attrRef159 = 8;
    public static final int attrRef160 = 0;
    public static final int attrRef161 = 6;
    public static final int attrRef162 = 60;
    public static final int attrRef163 = 0;
    public static final int attrRef164 = 17;
    public static final int attrRef165 = 9;
    public static final int attrRef166 = 1;
    public static final int attrRef167 = 7;
    /**
     * The largest constant. 61 is exactly the last valid index of styleableSet87, whose 62 entries
     * span 0 to 61, and it is also in range for the 127-entry styleableSet18.
     */
    public static final int attrRef168 = 61;
    public static final int attrRef169 = 1;
    public static final int attrRef170 = 18;
    public static final int attrRef171 = 10;
    public static final int attrRef172 = 1;
    public static final int attrRef173 = 2;
    public static final int attrRef174 = 8;
    public static final int attrRef175 = 2;
    public static final int attrRef176 = 19;
    public static final int attrRef177 = 11;
    public static final int attrRef178 = 2;
    public static final int attrRef179 = 3;
    public static final int attrRef180 = 9;
    public static final int attrRef181 = 0;
    public static final int attrRef182 = 3;
    public static final int attrRef183 = 20;
    public static final int attrRef184 = 12;
    public static final int attrRef185 = 3;
    public static final int attrRef186 = 4;
    public static final int attrRef187 = 10;
    public static final int attrRef188 = 1;
    public static final int attrRef189 = 4;
    public static final int attrRef190 = 21;
    public static final int attrRef191 = 15;
    public static final int attrRef192 = 4;
    public static final int attrRef193 = 5;
    public static final int attrRef194 = 11;
    public static final int attrRef195 = 2;
    public static final int attrRef196 = 5;
    public static final int attrRef197 = 22;
    public static final int attrRef198 = 16;
    public static final int attrRef199 = 5;
    public static final int attrRef200 = 6;
    public static final int attrRef201 = 12;
    public static final int attrRef202 = 6;
    public static final int attrRef203 = 23;
    public static final int attrRef204 = 6;
    public static final int attrRef205 = 7;
    public static final int attrRef206 = 13;
    public static final int attrRef207 = 7;
    public static final int attrRef208 = 24;
    public static final int attrRef209 = 0;
    public static final int attrRef210 = 7;
    public static final int attrRef211 = 8;
    public static final int attrRef212 = 14;
    public static final int attrRef213 = 25;
    public static final int attrRef214 = 8;
    public static final int attrRef215 = 9;
    public static final int attrRef216 = 15;
    public static final int attrRef217 = 26;
    public static final int attrRef218 = 0;
    public static final int attrRef219 = 16;
    public static final int attrRef220 = 0;
    public static final int attrRef221 = 27;
    public static final int attrRef222 = 1;
    public static final int attrRef223 = 0;
    public static final int attrRef224 = 17;
    public static final int attrRef225 = 1;
    public static final int attrRef226 = 28;
    public static final int attrRef227 = 1;
    public static final int attrRef228 = 18;
    public static final int attrRef229 = 29;
    public static final int attrRef230 = 2;
    public static final int attrRef231 = 19;
    public static final int attrRef232 = 30;
    public static final int attrRef233 = 3;
    public static final int attrRef234 = 0;
    public static final int attrRef235 = 20;
    public static final int attrRef236 = 31;
    public static final int attrRef237 = 0;
    public static final int attrRef238 = 4;
    public static final int attrRef239 = 1;
    /**
     * Last constant. None of the array initialisers that follow refer to any of these constants,
     * so reordering or renumbering the constants leaves the arrays untouched.
     */
    public static final int attrRef240 = 21;

    /**
     * Each array is built once, during class initialisation, in the order written. Unlike the int
     * constants, these fields are not compile-time constants, so readers fetch the array at run
     * time rather than copying it. Values here fall into two bands: lower values near 16,84x,xxx
     * and higher values near 2,130,9xx,xxx. This array has 29 higher-band entries, so only indices
     * 0 to 28 are valid; a value such as attrRef001 (32) would fall outside it.
     */
    public static final int[] styleableSet01 = {
        2130968658, 2130968665, 2130968666, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832,
        2130968833, 2130968869, 2130968894, 2130968895, 2130968921, 2130969028, 2130969034, 2130969040,
        2130969041, 2130969044, 2130969063, 2130969078, 2130969194, 2130969258, 2130969308, 2130969327,
        2130969328, 2130969442, 2130969445, 2130969553, 2130969563
    };
    /**
     * Single entry, so only index 0 is valid. The same value also opens styleableSet32 and
     * styleableSet46, so those arrays overlap with this one without being equal to it.
     */
    public static final int[] styleableSet02 = {
        16842931
    };
    /**
     * Single value, which also sits at index 0 of styleableSet24 and at index 3 of styleableSet90.
     */
    public static final int[] styleableSet03 = {
        16843071
    };
    /**
     * Empty array of length 0. No index, not even 0, is valid, and a loop over it runs zero times,
     * so callers must check the length before reading from it.
     */
    public static final int[] styleableSet04 = {
    };
    /**
     * Six entries, indices 0 to 5. Its first two values also start styleableSet01, but the two
     * arrays differ after that.
     */
    public static final int[] styleableSet05 = {
        2130968658, 2130968665, 2130968790, 2130969028, 2130969445, 2130969563
    };
    public static final int[] styleableSet06 = {
        2130968945, 2130969064
    };
    /**
     * One lower-band entry followed by seven higher-band ones. Because every array is ascending,
     * lower-band values always come before higher-band values.
     */
    public static final int[] styleableSet07 = {
        16842994, 2130968715, 2130968716, 2130969183, 2130969184, 2130969255, 2130969392, 2130969394
    };
    /**
     * Its six values match styleableSet79 entry for entry, so any index from 0 to 5 reads the same
     * value from either array.
     */
    public static final int[] styleableSet08 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * The second value, 16843161, is also index 0 of styleableSet10 and the sole entry of
     * styleableSet80.
     */
    public static final int[] styleableSet09 = {
        16842960, 16843161
    };
    public static final int[] styleableSet10 = {
        16843161, 16843849, 16843850, 16843851
    };
    public static final int[] styleableSet11 = {
        16842964, 16843919, 16844096, 2130968921, 2130968946, 2130969174, 2130969175, 2130969435
    };
    public static final int[] styleableSet12 = {
        2130969429, 2130969430, 2130969432, 2130969433
    };
    public static final int[] styleableSet13 = {
        2130969171, 2130969172
    };
    public static final int[] styleableSet14 = {
        16843033, 2130969420, 2130969551, 2130969552
    };
    public static final int[] styleableSet15 = {
        16843074, 2130969548, 2130969549, 2130969550
    };
    public static final int[] styleableSet16 = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };
    /**
     * 22 entries, indices 0 to 21. The four values 2130969007, 2130969016, 2130969492 and
     * 2130969526 that close styleableSet85 all occur in this array, though at different indices.
     */
    public static final int[] styleableSet17 = {
        16842804, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130968903, 2130968904,
        2130968905, 2130968906, 2130968908, 2130968909, 2130968910, 2130968911, 2130968924, 2130968985,
        2130969007, 2130969016, 2130969101, 2130969177, 2130969492, 2130969526
    };
    /**
     * The longest array, with 127 entries and indices 0 to 126, so it is in range for every
     * constant value from 0 to 61. It starts with two lower-band values followed by 125
     * higher-band ones.
     */
    public static final int[] styleableSet18 = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
        2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
        2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
        2130968609, 2130968610, 2130968615, 2130968618, 2130968619, 2130968620, 2130968621, 2130968651,
        2130968691, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968718, 2130968719,
        2130968745, 2130968752, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801,
        2130968802, 2130968809, 2130968810, 2130968817, 2130968841, 2130968885, 2130968890, 2130968891,
        2130968896, 2130968898, 2130968913, 2130968914, 2130968917, 2130968918, 2130968920, 2130969040,
        2130969058, 2130969179, 2130969180, 2130969181, 2130969182, 2130969185, 2130969186, 2130969187,
        2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969283, 2130969284,
        2130969285, 2130969307, 2130969309, 2130969335, 2130969337, 2130969338, 2130969339, 2130969368,
        2130969373, 2130969375, 2130969376, 2130969405, 2130969406, 2130969457, 2130969503, 2130969505,
        2130969506, 2130969507, 2130969509, 2130969510, 2130969511, 2130969512, 2130969520, 2130969521,
        2130969565, 2130969566, 2130969567, 2130969568, 2130969598, 2130969613, 2130969614, 2130969615,
        2130969616, 2130969617, 2130969618, 2130969619, 2130969620, 2130969621, 2130969622
    };
    public static final int[] styleableSet19 = {
        2130968659, 2130968669, 2130968671, 2130969042, 2130969219, 2130969263, 2130969597
    };
    /**
     * Eleven entries. Its last three values make up all of styleableSet44, so index 8 here and
     * index 0 there read the same value, as do 9 and 1, and 10 and 2.
     */
    public static final int[] styleableSet20 = {
        2130968667, 2130968921, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130969035,
        2130969277, 2130969279, 2130969280
    };
    public static final int[] styleableSet21 = {
        2130968667, 2130968921, 2130969070, 2130969073, 2130969075, 2130969076, 2130969079, 2130969091,
        2130969092, 2130969093, 2130969100, 2130969226
    };
    public static final int[] styleableSet22 = {
        16843840, 2130968667, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968684,
        2130968685, 2130968686, 2130969022, 2130969379, 2130969382
    };
    public static final int[] styleableSet23 = {
        2130968625
    };
    public static final int[] styleableSet24 = {
        16843071, 16843072, 2130968722, 2130968723, 2130968724, 2130968726, 2130968727, 2130968728,
        2130968834, 2130968835, 2130968836, 2130968837, 2130968838
    };
    /**
     * 41 entries, indices 0 to 40: six lower-band values followed by 35 higher-band ones. A
     * constant of 41 or more is out of range here.
     */
    public static final int[] styleableSet25 = {
        16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968748, 2130968749, 2130968750,
        2130968751, 2130968753, 2130968754, 2130968755, 2130968757, 2130968758, 2130968759, 2130968760,
        2130968761, 2130968762, 2130968763, 2130968768, 2130968769, 2130968770, 2130968772, 2130968783,
        2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968935, 2130969033,
        2130969045, 2130969050, 2130969354, 2130969379, 2130969382, 2130969388, 2130969522, 2130969531
    };
    public static final int[] styleableSet26 = {
        2130968747, 2130968764, 2130968765, 2130968766, 2130969377, 2130969395, 2130969397
    };
    public static final int[] styleableSet27 = {
        2130968793, 2130968794, 2130968839, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951,
        2130968952, 2130968953, 2130969222, 2130969363, 2130969365, 2130969436, 2130969553, 2130969554,
        2130969564
    };
    public static final int[] styleableSet28 = {
        2130969109, 2130969110
    };
    public static final int[] styleableSet29 = {
        16843173, 16843551, 16844359, 2130968626, 2130969097
    };
    public static final int[] styleableSet30 = {
        16843015, 2130968713, 2130968720, 2130968721
    };
    public static final int[] styleableSet31 = {
        2130969096, 2130969434
    };
    public static final int[] styleableSet32 = {
        16842931, 2130969106, 2130969107, 2130969108, 2130969157, 2130969167, 2130969168
    };
    public static final int[] styleableSet33 = {
        2130968647, 2130968648, 2130968672, 2130968795, 2130968907, 2130969021, 2130969404, 2130969538
    };
    public static final int[] styleableSet34 = {
        2130968921, 2130968954, 2130969033, 2130969388, 2130969393
    };
    public static final int[] styleableSet35 = {
        2130968676, 2130968677
    };
    /**
     * 17 entries, indices 0 to 16. A constant of 17 or more falls outside it; attrRef005 (22), for
     * example, would throw on this array.
     */
    public static final int[] styleableSet36 = {
        16842766, 2130968667, 2130968668, 2130968690, 2130968921, 2130968935, 2130968961, 2130968962,
        2130969033, 2130969043, 2130969221, 2130969325, 2130969354, 2130969379, 2130969382, 2130969388,
        2130969593
    };
    /**
     * Single value, equal to index 0 of styleableSet35.
     */
    public static final int[] styleableSet37 = {
        2130968676
    };
    public static final int[] styleableSet38 = {
        2130969087, 2130969178
    };
    public static final int[] styleableSet39 = {
        2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014
    };
    public static final int[] styleableSet40 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969006, 2130969015, 2130969016, 2130969017,
        2130969590
    };
    public static final int[] styleableSet41 = {
        16843017, 16843264, 2130969018
    };
    /**
     * Twelve entries, all from the lower band, so it shares nothing with arrays made only of
     * higher-band values.
     */
    public static final int[] styleableSet42 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    public static final int[] styleableSet43 = {
        16843173, 16844052
    };
    public static final int[] styleableSet44 = {
        2130969277, 2130969279, 2130969280
    };
    public static final int[] styleableSet45 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968895, 2130968897, 2130969225,
        2130969387
    };
    public static final int[] styleableSet46 = {
        16842931, 16842996, 16842997, 16843137
    };
    public static final int[] styleableSet47 = {
        16843436, 16843437
    };
    public static final int[] styleableSet48 = {
        2130968660, 2130968661, 2130968662, 2130968663
    };
    public static final int[] styleableSet49 = {
        2130969196, 2130969197, 2130969198, 2130969199, 2130969200
    };
    public static final int[] styleableSet50 = {
        16843296
    };
    /**
     * 21 entries. The four consecutive values 16843191 to 16843194, at indices 1 to 4 here, also
     * open styleableSet54 at indices 0 to 3, so the same value sits one index lower in that array.
     */
    public static final int[] styleableSet51 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968667, 2130968668, 2130968848,
        2130968921, 2130969044, 2130969046, 2130969047, 2130969048, 2130969051, 2130969052, 2130969354,
        2130969379, 2130969382, 2130969438, 2130969439
    };
    public static final int[] styleableSet52 = {
        2130968746, 2130969377, 2130969397
    };
    public static final int[] styleableSet53 = {
        16843277, 2130968873, 2130968874, 2130968875, 2130968876, 2130969336, 2130969623, 2130969624,
        2130969625
    };
    public static final int[] styleableSet54 = {
        16843191, 16843192, 16843193, 16843194, 2130969071, 2130969080, 2130969081, 2130969088,
        2130969089, 2130969093
    };
    public static final int[] styleableSet55 = {
        16843237, 2130968725, 2130968748, 2130968750, 2130969354, 2130969379, 2130969382, 2130969431,
        2130969438, 2130969439
    };
    /**
     * styleableSet56 and styleableSet57 hold the same two values in the same order. The single
     * entry of styleableSet82 equals index 1 of both.
     */
    public static final int[] styleableSet56 = {
        2130968720, 2130969594
    };
    public static final int[] styleableSet57 = {
        2130968720, 2130969594
    };
    /**
     * The pair 2130969379, 2130969382 recurs as adjacent entries inside longer arrays such as
     * styleableSet22, styleableSet25 and styleableSet87, and it opens styleableSet74. Index 0 here
     * therefore corresponds to a different index in each of those arrays.
     */
    public static final int[] styleableSet58 = {
        2130969379, 2130969382
    };
    public static final int[] styleableSet59 = {
        16844159, 2130969177
    };
    public static final int[] styleableSet60 = {
        16842804, 16844159, 2130969177
    };
    public static final int[] styleableSet61 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    /**
     * 23 entries, indices 0 to 22: 13 lower-band values followed by 10 higher-band ones.
     */
    public static final int[] styleableSet62 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968627,
        2130968827, 2130969051, 2130969052, 2130969264, 2130969386, 2130969570
    };
    public static final int[] styleableSet63 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969324, 2130969440
    };
    public static final int[] styleableSet64 = {
        16842964, 16842973, 16843039, 2130968921, 2130969027, 2130969070, 2130969072, 2130969074,
        2130969075, 2130969076, 2130969077, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084,
        2130969085, 2130969086, 2130969090, 2130969093, 2130969226
    };
    public static final int[] styleableSet65 = {
        16843126, 16843465, 2130969274
    };
    public static final int[] styleableSet66 = {
        2130969428
    };
    public static final int[] styleableSet67 = {
        2130969596
    };
    public static final int[] styleableSet68 = {
        2130969276, 2130969282
    };
    public static final int[] styleableSet69 = {
        16842948, 16842987, 16842993, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967,
        2130969105, 2130969351, 2130969403, 2130969421
    };
    public static final int[] styleableSet70 = {
        2130969066
    };
    public static final int[] styleableSet71 = {
        2130968683
    };
    /**
     * 17 entries: four lower-band values, then 13 higher-band ones. 16843296 at index 2 is also
     * the sole entry of styleableSet50.
     */
    public static final int[] styleableSet72 = {
        16842970, 16843039, 16843296, 16843364, 2130968783, 2130968818, 2130968878, 2130969023,
        2130969053, 2130969102, 2130969332, 2130969333, 2130969366, 2130969367, 2130969441, 2130969449,
        2130969604
    };
    public static final int[] styleableSet73 = {
        2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968849, 2130968850, 2130968851,
        2130968852, 2130968853
    };
    public static final int[] styleableSet74 = {
        2130969379, 2130969382, 2130969438, 2130969439
    };
    public static final int[] styleableSet75 = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969025, 2130969026, 2130969098, 2130969099,
        2130969539, 2130969540, 2130969541, 2130969545, 2130969546, 2130969547, 2130969575, 2130969576,
        2130969577, 2130969578
    };
    public static final int[] styleableSet76 = {
        2130969400, 2130969401, 2130969402
    };
    public static final int[] styleableSet77 = {
        16843039, 2130968612, 2130968633, 2130968664, 2130968667, 2130968668, 2130968921, 2130969217
    };
    public static final int[] styleableSet78 = {
        16842930, 16843126, 16843131, 16843362, 2130969308
    };
    /**
     * Same six values as styleableSet08. Each initialiser creates its own array object, so the two
     * fields are not == even though their contents are equal.
     */
    public static final int[] styleableSet79 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    /**
     * One entry, a value shared with styleableSet09 and styleableSet10.
     */
    public static final int[] styleableSet80 = {
        16843161
    };
    public static final int[] styleableSet81 = {
        16843044, 16843045, 16843074, 2130969391, 2130969414, 2130969453, 2130969454, 2130969458,
        2130969542, 2130969543, 2130969544, 2130969574, 2130969579, 2130969580
    };
    public static final int[] styleableSet82 = {
        2130969594
    };
    public static final int[] styleableSet83 = {
        16842754, 16842994, 16843087
    };
    /**
     * 25 entries, indices 0 to 24, all from the higher band.
     */
    public static final int[] styleableSet84 = {
        2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468,
        2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476,
        2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969484, 2130969485,
        2130969486
    };
    public static final int[] styleableSet85 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969007, 2130969016, 2130969492, 2130969526
    };
    public static final int[] styleableSet86 = {
        2130969524
    };
    /**
     * 62 entries, indices 0 to 61, with three lower-band values first. Apart from styleableSet18,
     * it is the only array long enough for the constants from 54 to 61.
     */
    public static final int[] styleableSet87 = {
        16842766, 16842906, 16843088, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700,
        2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968854, 2130968855,
        2130968856, 2130968857, 2130968858, 2130968859, 2130968927, 2130968928, 2130968929, 2130968930,
        2130968931, 2130968932, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943,
        2130968944, 2130969029, 2130969030, 2130969031, 2130969032, 2130969036, 2130969037, 2130969038,
        2130969039, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969301, 2130969302,
        2130969303, 2130969321, 2130969322, 2130969323, 2130969379, 2130969382, 2130969423, 2130969424,
        2130969425, 2130969426, 2130969427, 2130969446, 2130969447, 2130969448
    };
    public static final int[] styleableSet88 = {
        16842804, 2130968933, 2130968934
    };
    /**
     * 30 entries. Indices 5 to 10 here hold the same six values as indices 3 to 8 of
     * styleableSet01, so the same value sits two positions further along in this array.
     */
    public static final int[] styleableSet89 = {
        16842927, 16843072, 2130968714, 2130968791, 2130968792, 2130968828, 2130968829, 2130968830,
        2130968831, 2130968832, 2130968833, 2130969194, 2130969195, 2130969218, 2130969226, 2130969256,
        2130969257, 2130969308, 2130969442, 2130969443, 2130969444, 2130969553, 2130969555, 2130969556,
        2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562
    };
    public static final int[] styleableSet90 = {
        16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968667
    };
    public static final int[] styleableSet91 = {
        16842752, 16842970, 2130969278, 2130969281, 2130969536
    };
    public static final int[] styleableSet92 = {
        16842964, 2130968667, 2130968668
    };
    /**
     * Single entry, a value also found in styleableSet45 at index 1 and in styleableSet69 at index
     * 0.
     */
    public static final int[] styleableSet93 = {
        16842948
    };
    public static final int[] styleableSet94 = {
        16842960, 16842994, 16842995
    };
}
