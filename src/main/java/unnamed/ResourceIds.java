/*
 * Holds fixed lookup tables as static constants: small INDEX_ integers whose values all fall
 * between 0 and 64, and ARRAY_ int arrays of large numbers. There are no methods, so nothing runs
 * here, no state changes and no call order applies; other code reads the fields directly. Every
 * array value lies in one of two bands, below 17,000,000 or above 2,130,000,000, and each array
 * lists its entries in strictly ascending order. The longest array, ARRAY_r5, has 65 entries, so
 * each INDEX_ value from 0 to 64 is a valid position in it.
 */
package unnamed;

/**
 * Declared final and holding only static members, so it cannot be subclassed and is reached purely
 * through its fields.
 */
public final class ResourceIds {
    /**
     * Each INDEX_ field is a compile-time constant, so Java copies the literal into every class
     * that reads it; after changing a value here, those classes must be recompiled as well. Values
     * repeat across names (INDEX_A, INDEX_S, INDEX_g and INDEX_s are all 5), so a number cannot be
     * mapped back to a single name.
     */
    public static final int INDEX_A = 5;
    /**
     * The digit-0 names form one running sequence across both cases: lowercase a0 through y0 take
     * 13 through 37, z0 jumps to 39, and A0 and B0 continue at 40 and 41.
     */
    public static final int INDEX_A0 = 40;
    public static final int INDEX_A1 = 7;
    public static final int INDEX_A2 = 4;
    public static final int INDEX_A3 = 11;
    /**
     * The uppercase digit-5 names are consecutive from A5 = 8 to Z5 = 33, i.e. 26 values with no
     * gap; inserting a name in the middle would shift every later one.
     */
    public static final int INDEX_A5 = 8;
    /**
     * The digit-6 sequence ends here in uppercase, with A6 through C6 at 62 to 64. It begins in
     * lowercase at a6 = 34 and reaches z6 = 61. C6 is the largest INDEX_ value anywhere in the
     * class.
     */
    public static final int INDEX_A6 = 62;
    public static final int INDEX_B = 6;
    public static final int INDEX_B0 = 41;
    public static final int INDEX_B1 = 28;
    public static final int INDEX_B2 = 6;
    public static final int INDEX_B3 = 12;
    /**
     * The uppercase digit-4 names run without a gap from B4 = 0 to Z4 = 24, one step per letter.
     */
    public static final int INDEX_B4 = 0;
    public static final int INDEX_B5 = 9;
    public static final int INDEX_B6 = 63;
    public static final int INDEX_C = 7;
    public static final int INDEX_C1 = 29;
    public static final int INDEX_C2 = 7;
    /**
     * Uppercase digit-3 names from A3 to J3 take 11 through 20, while L3, N3, P3 and R3 are all 0
     * and S3 onward restarts at 1. The same suffix therefore does not guarantee a single ordered
     * run.
     */
    public static final int INDEX_C3 = 13;
    public static final int INDEX_C4 = 1;
    public static final int INDEX_C5 = 10;
    public static final int INDEX_C6 = 64;
    public static final int INDEX_D = 8;
    /**
     * D0 starts a second, separate digit-0 run at 0 (D0 through J0 are 0 to 6), which is distinct
     * from the lowercase run that reaches 39.
     */
    public static final int INDEX_D0 = 0;
    public static final int INDEX_D1 = 37;
    public static final int INDEX_D2 = 8;
    public static final int INDEX_D3 = 14;
    public static final int INDEX_D4 = 2;
    public static final int INDEX_D5 = 11;
    public static final int INDEX_E = 9;
    public static final int INDEX_E0 = 1;
    public static final int INDEX_E1 = 38;
    public static final int INDEX_E2 = 9;
    public static final int INDEX_E3 = 15;
    public static final int INDEX_E4 = 3;
    public static final int INDEX_E5 = 12;
    /**
     * E6, F6 and G6 are 0, 1 and 2, far below A6 = 62, so values within one suffix family are not
     * ordered by letter.
     */
    public static final int INDEX_E6 = 0;
    public static final int INDEX_F = 10;
    public static final int INDEX_F0 = 2;
    public static final int INDEX_F1 = 39;
    public static final int INDEX_F3 = 16;
    public static final int INDEX_F4 = 4;
    public static final int INDEX_F5 = 13;
    public static final int INDEX_F6 = 1;
    public static final int INDEX_G = 11;
    public static final int INDEX_G0 = 3;
    public static final int INDEX_G1 = 42;
    public static final int INDEX_G2 = 0;
    public static final int INDEX_G3 = 17;
    public static final int INDEX_G4 = 5;
    public static final int INDEX_G5 = 14;
    public static final int INDEX_G6 = 2;
    public static final int INDEX_H = 12;
    public static final int INDEX_H0 = 4;
    public static final int INDEX_H1 = 44;
    public static final int INDEX_H2 = 1;
    public static final int INDEX_H3 = 18;
    public static final int INDEX_H4 = 6;
    public static final int INDEX_H5 = 15;
    public static final int INDEX_I = 13;
    public static final int INDEX_I0 = 5;
    public static final int INDEX_I2 = 2;
    public static final int INDEX_I3 = 19;
    public static final int INDEX_I4 = 7;
    public static final int INDEX_I5 = 16;
    public static final int INDEX_J = 14;
    public static final int INDEX_J0 = 6;
    public static final int INDEX_J1 = 0;
    public static final int INDEX_J2 = 3;
    public static final int INDEX_J3 = 20;
    public static final int INDEX_J4 = 8;
    public static final int INDEX_J5 = 17;
    public static final int INDEX_K = 15;
    public static final int INDEX_K2 = 4;
    public static final int INDEX_K4 = 9;
    public static final int INDEX_K5 = 18;
    public static final int INDEX_L = 16;
    public static final int INDEX_L0 = 0;
    public static final int INDEX_L1 = 0;
    public static final int INDEX_L2 = 5;
    public static final int INDEX_L3 = 0;
    public static final int INDEX_L4 = 10;
    public static final int INDEX_L5 = 19;
    public static final int INDEX_M0 = 1;
    public static final int INDEX_M1 = 1;
    public static final int INDEX_M2 = 6;
    public static final int INDEX_M4 = 11;
    public static final int INDEX_M5 = 20;
    /**
     * Plain uppercase names split into two runs: A through L take 5 through 16, and N through Z
     * restart at 0 and end at 12. For example, INDEX_B and INDEX_T are both 6.
     */
    public static final int INDEX_N = 0;
    public static final int INDEX_N2 = 7;
    public static final int INDEX_N3 = 0;
    public static final int INDEX_N4 = 12;
    public static final int INDEX_N5 = 21;
    public static final int INDEX_O = 1;
    public static final int INDEX_O0 = 0;
    public static final int INDEX_O1 = 0;
    public static final int INDEX_O2 = 8;
    public static final int INDEX_O4 = 13;
    public static final int INDEX_O5 = 22;
    public static final int INDEX_P = 2;
    public static final int INDEX_P0 = 1;
    public static final int INDEX_P1 = 1;
    public static final int INDEX_P2 = 9;
    public static final int INDEX_P3 = 0;
    public static final int INDEX_P4 = 14;
    public static final int INDEX_P5 = 23;
    public static final int INDEX_Q = 3;
    public static final int INDEX_Q0 = 2;
    public static final int INDEX_Q1 = 2;
    public static final int INDEX_Q4 = 15;
    public static final int INDEX_Q5 = 24;
    public static final int INDEX_R = 4;
    public static final int INDEX_R2 = 0;
    public static final int INDEX_R3 = 0;
    public static final int INDEX_R4 = 16;
    public static final int INDEX_R5 = 25;
    public static final int INDEX_S = 5;
    public static final int INDEX_S0 = 0;
    public static final int INDEX_S1 = 0;
    public static final int INDEX_S2 = 1;
    public static final int INDEX_S3 = 1;
    public static final int INDEX_S4 = 17;
    public static final int INDEX_S5 = 26;
    public static final int INDEX_T = 6;
    public static final int INDEX_T0 = 1;
    public static final int INDEX_T1 = 1;
    public static final int INDEX_T3 = 2;
    public static final int INDEX_T4 = 18;
    public static final int INDEX_T5 = 27;
    public static final int INDEX_U = 7;
    public static final int INDEX_U0 = 2;
    public static final int INDEX_U1 = 2;
    public static final int INDEX_U2 = 0;
    public static final int INDEX_U3 = 3;
    public static final int INDEX_U4 = 19;
    public static final int INDEX_U5 = 28;
    public static final int INDEX_V = 8;
    public static final int INDEX_V0 = 3;
    public static final int INDEX_V1 = 3;
    public static final int INDEX_V2 = 1;
    public static final int INDEX_V3 = 4;
    public static final int INDEX_V4 = 20;
    public static final int INDEX_V5 = 29;
    public static final int INDEX_W = 9;
    public static final int INDEX_W0 = 4;
    public static final int INDEX_W3 = 5;
    public static final int INDEX_W4 = 21;
    public static final int INDEX_W5 = 30;
    public static final int INDEX_X = 10;
    public static final int INDEX_X0 = 5;
    public static final int INDEX_X1 = 0;
    public static final int INDEX_X2 = 0;
    public static final int INDEX_X3 = 6;
    public static final int INDEX_X4 = 22;
    public static final int INDEX_X5 = 31;
    public static final int INDEX_Y = 11;
    public static final int INDEX_Y0 = 6;
    public static final int INDEX_Y2 = 1;
    public static final int INDEX_Y3 = 7;
    public static final int INDEX_Y4 = 23;
    public static final int INDEX_Y5 = 32;
    public static final int INDEX_Z = 12;
    public static final int INDEX_Z0 = 7;
    public static final int INDEX_Z1 = 0;
    public static final int INDEX_Z3 = 8;
    public static final int INDEX_Z4 = 24;
    public static final int INDEX_Z5 = 33;
    /**
     * The lowercase block begins here; a1 = 8 and b1 = 9 continue an ascending lowercase digit-1
     * run, while a3 = 0 restarts the digit-3 numbering.
     */
    public static final int INDEX_a0 = 13;
    public static final int INDEX_a1 = 8;
    public static final int INDEX_a2 = 1;
    public static final int INDEX_a3 = 0;
    public static final int INDEX_a4 = 9;
    public static final int INDEX_a5 = 25;
    public static final int INDEX_a6 = 34;
    /**
     * Plain lowercase names form short runs that each restart at 0: b to i give 0 to 7, k and l
     * give 0 and 1, n to t give 0 to 6, and v to z give 0 to 4.
     */
    public static final int INDEX_b = 0;
    public static final int INDEX_b0 = 14;
    public static final int INDEX_b1 = 9;
    public static final int INDEX_b2 = 2;
    public static final int INDEX_b3 = 1;
    public static final int INDEX_b6 = 35;
    public static final int INDEX_c = 1;
    public static final int INDEX_c0 = 15;
    public static final int INDEX_c1 = 10;
    public static final int INDEX_c2 = 3;
    public static final int INDEX_c3 = 2;
    public static final int INDEX_c4 = 0;
    public static final int INDEX_c5 = 0;
    public static final int INDEX_c6 = 36;
    public static final int INDEX_d = 2;
    public static final int INDEX_d0 = 16;
    public static final int INDEX_d1 = 11;
    public static final int INDEX_d2 = 4;
    public static final int INDEX_d4 = 1;
    public static final int INDEX_d5 = 1;
    public static final int INDEX_d6 = 37;
    public static final int INDEX_e = 3;
    public static final int INDEX_e0 = 17;
    public static final int INDEX_e1 = 12;
    public static final int INDEX_e2 = 5;
    public static final int INDEX_e3 = 0;
    public static final int INDEX_e4 = 2;
    public static final int INDEX_e5 = 2;
    public static final int INDEX_e6 = 38;
    public static final int INDEX_f = 4;
    public static final int INDEX_f0 = 18;
    public static final int INDEX_f1 = 13;
    public static final int INDEX_f2 = 6;
    public static final int INDEX_f3 = 1;
    public static final int INDEX_f4 = 3;
    public static final int INDEX_f5 = 3;
    public static final int INDEX_f6 = 39;
    public static final int INDEX_g = 5;
    public static final int INDEX_g0 = 19;
    public static final int INDEX_g1 = 14;
    public static final int INDEX_g2 = 7;
    public static final int INDEX_g3 = 2;
    public static final int INDEX_g4 = 4;
    public static final int INDEX_g5 = 4;
    public static final int INDEX_g6 = 40;
    public static final int INDEX_h = 6;
    public static final int INDEX_h0 = 20;
    public static final int INDEX_h1 = 15;
    public static final int INDEX_h2 = 8;
    public static final int INDEX_h4 = 5;
    public static final int INDEX_h5 = 5;
    public static final int INDEX_h6 = 41;
    public static final int INDEX_i = 7;
    public static final int INDEX_i0 = 21;
    public static final int INDEX_i1 = 16;
    public static final int INDEX_i2 = 9;
    public static final int INDEX_i3 = 0;
    public static final int INDEX_i4 = 6;
    public static final int INDEX_i5 = 6;
    public static final int INDEX_i6 = 42;
    public static final int INDEX_j0 = 22;
    public static final int INDEX_j1 = 17;
    public static final int INDEX_j2 = 10;
    public static final int INDEX_j3 = 1;
    public static final int INDEX_j4 = 9;
    public static final int INDEX_j5 = 7;
    public static final int INDEX_j6 = 43;
    public static final int INDEX_k = 0;
    public static final int INDEX_k0 = 23;
    public static final int INDEX_k1 = 18;
    public static final int INDEX_k2 = 11;
    public static final int INDEX_k4 = 10;
    public static final int INDEX_k5 = 8;
    public static final int INDEX_k6 = 44;
    public static final int INDEX_l = 1;
    public static final int INDEX_l0 = 24;
    public static final int INDEX_l1 = 19;
    public static final int INDEX_l2 = 12;
    public static final int INDEX_l3 = 0;
    public static final int INDEX_l5 = 9;
    public static final int INDEX_l6 = 45;
    /**
     * m0 = 25 sits between l0 = 24 and n0 = 26, keeping the lowercase digit-0 run contiguous up to
     * y0.
     */
    public static final int INDEX_m0 = 25;
    public static final int INDEX_m2 = 13;
    public static final int INDEX_m3 = 1;
    public static final int INDEX_m4 = 0;
    public static final int INDEX_m5 = 10;
    public static final int INDEX_m6 = 46;
    public static final int INDEX_n = 0;
    public static final int INDEX_n0 = 26;
    public static final int INDEX_n1 = 0;
    public static final int INDEX_n2 = 14;
    public static final int INDEX_n3 = 2;
    public static final int INDEX_n4 = 1;
    public static final int INDEX_n5 = 12;
    public static final int INDEX_n6 = 47;
    public static final int INDEX_o = 1;
    public static final int INDEX_o0 = 27;
    public static final int INDEX_o1 = 1;
    public static final int INDEX_o2 = 15;
    public static final int INDEX_o4 = 2;
    public static final int INDEX_o5 = 14;
    public static final int INDEX_o6 = 48;
    public static final int INDEX_p = 2;
    public static final int INDEX_p0 = 28;
    public static final int INDEX_p2 = 16;
    public static final int INDEX_p3 = 0;
    public static final int INDEX_p4 = 3;
    public static final int INDEX_p6 = 49;
    public static final int INDEX_q = 3;
    public static final int INDEX_q0 = 29;
    public static final int INDEX_q1 = 0;
    public static final int INDEX_q2 = 19;
    public static final int INDEX_q3 = 1;
    public static final int INDEX_q4 = 4;
    public static final int INDEX_q5 = 0;
    public static final int INDEX_q6 = 50;
    public static final int INDEX_r = 4;
    public static final int INDEX_r0 = 30;
    public static final int INDEX_r1 = 1;
    public static final int INDEX_r2 = 20;
    public static final int INDEX_r3 = 2;
    public static final int INDEX_r4 = 5;
    public static final int INDEX_r6 = 51;
    public static final int INDEX_s = 5;
    public static final int INDEX_s0 = 31;
    public static final int INDEX_s3 = 3;
    public static final int INDEX_s4 = 6;
    public static final int INDEX_s5 = 0;
    public static final int INDEX_s6 = 52;
    public static final int INDEX_t = 6;
    public static final int INDEX_t0 = 32;
    public static final int INDEX_t1 = 0;
    public static final int INDEX_t2 = 0;
    public static final int INDEX_t3 = 4;
    public static final int INDEX_t4 = 7;
    public static final int INDEX_t5 = 1;
    public static final int INDEX_t6 = 53;
    public static final int INDEX_u0 = 33;
    public static final int INDEX_u1 = 1;
    public static final int INDEX_u2 = 1;
    public static final int INDEX_u3 = 5;
    public static final int INDEX_u5 = 2;
    public static final int INDEX_u6 = 54;
    public static final int INDEX_v = 0;
    public static final int INDEX_v0 = 34;
    public static final int INDEX_v1 = 2;
    public static final int INDEX_v2 = 2;
    public static final int INDEX_v3 = 6;
    public static final int INDEX_v4 = 0;
    public static final int INDEX_v5 = 3;
    /**
     * v6 is 57, two above u6 = 54, so 55 and 56 are not held by any digit-6 name; w6 through z6
     * then continue at 58 to 61.
     */
    public static final int INDEX_v6 = 57;
    public static final int INDEX_w = 1;
    public static final int INDEX_w0 = 35;
    public static final int INDEX_w1 = 3;
    public static final int INDEX_w3 = 7;
    public static final int INDEX_w5 = 4;
    public static final int INDEX_w6 = 58;
    public static final int INDEX_x = 2;
    public static final int INDEX_x0 = 36;
    public static final int INDEX_x1 = 4;
    public static final int INDEX_x2 = 1;
    public static final int INDEX_x3 = 8;
    public static final int INDEX_x4 = 0;
    public static final int INDEX_x5 = 5;
    public static final int INDEX_x6 = 59;
    public static final int INDEX_y = 3;
    public static final int INDEX_y0 = 37;
    public static final int INDEX_y1 = 5;
    public static final int INDEX_y2 = 2;
    public static final int INDEX_y3 = 9;
    public static final int INDEX_y4 = 1;
    public static final int INDEX_y5 = 6;
    public static final int INDEX_y6 = 60;
    public static final int INDEX_z = 4;
    /**
     * z0 is 39 rather than 38, which leaves 38 unused between y0 = 37 and z0 in the digit-0 run.
     */
    public static final int INDEX_z0 = 39;
    public static final int INDEX_z1 = 6;
    public static final int INDEX_z2 = 3;
    public static final int INDEX_z3 = 10;
    public static final int INDEX_z4 = 2;
    public static final int INDEX_z5 = 7;
    public static final int INDEX_z6 = 61;
    /**
     * The ARRAY_ fields hold large numbers, and within each array the low-band values (below
     * 17,000,000) come before the high-band ones; here there are 3 low and 5 high out of 8. The
     * field is final, but only the reference is fixed: the elements can still be assigned, and
     * since one array object is shared by every reader, a write would be seen by all of them.
     */
    public static final int[] ARRAY_a = new int[]{16842964, 16843919, 16844096, 2130968982, 2130969008, 2130969412, 2130969413, 2130969855};
    public static final int[] ARRAY_j = new int[]{2130969405, 2130969406};
    /**
     * Seven entries, all in the high band, in strictly ascending order like every array in this
     * class.
     */
    public static final int[] ARRAY_m = new int[]{2130968671, 2130968681, 2130968683, 2130969133, 2130969476, 2130969606, 2130970066};
    /**
     * 18 entries: two low-band values followed by 16 high ones. The closing pair 2130969763 and
     * 2130969766 also ends ARRAY_M, ARRAY_s1 and ARRAY_r5, among others.
     */
    public static final int[] ARRAY_u = new int[]{16843039, 16843840, 2130968679, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968696, 2130968697, 2130968698, 2130969108, 2130969628, 2130969630, 2130969631, 2130969634, 2130969763, 2130969766};
    /**
     * 42 entries, 7 of them in the low band; after ARRAY_r5 and ARRAY_s1 this is one of the
     * longest tables.
     */
    public static final int[] ARRAY_M = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968766, 2130968767, 2130968770, 2130968771, 2130968773, 2130968774, 2130968775, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968788, 2130968789, 2130968790, 2130968792, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968813, 2130968996, 2130969121, 2130969199, 2130969204, 2130969728, 2130969763, 2130969766, 2130969802, 2130969961, 2130969971};
    /**
     * Shares 2130969758 and 2130969821 with ARRAY_s2, which adds only 2130968764 ahead of them.
     */
    public static final int[] ARRAY_C0 = new int[]{2130968765, 2130968784, 2130968785, 2130968786, 2130969758, 2130969819, 2130969821};
    public static final int[] ARRAY_K0 = new int[]{2130968803, 2130968806};
    public static final int[] ARRAY_N0 = new int[]{2130968804, 2130969468, 2130969760};
    /**
     * 20 entries, all in the high band, including the run 2130969010 to 2130969016 that advances
     * by one at each step.
     */
    public static final int[] ARRAY_R0 = new int[]{2130968820, 2130968821, 2130968883, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969020, 2130969091, 2130969482, 2130969742, 2130969744, 2130969856, 2130970000, 2130970002, 2130970003, 2130970013};
    public static final int[] ARRAY_m1 = new int[]{2130969335, 2130969336};
    public static final int[] ARRAY_p1 = new int[]{2130968688, 2130968689};
    /**
     * 45 entries, with one low-band value first; the middle run from 2130969026 to 2130969047
     * holds 22 values that each advance by one.
     */
    public static final int[] ARRAY_s1 = new int[]{16842766, 2130968679, 2130968680, 2130968702, 2130968982, 2130968996, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969121, 2130969134, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969479, 2130969690, 2130969728, 2130969763, 2130969766, 2130969802, 2130969839, 2130970057};
    /**
     * Its only entry equals the first entry of ARRAY_p1.
     */
    public static final int[] ARRAY_I1 = new int[]{2130968688};
    public static final int[] ARRAY_K1 = new int[]{2130969304, 2130969417};
    public static final int[] ARRAY_N1 = new int[]{16843017, 16843264, 2130969093};
    public static final int[] ARRAY_R1 = new int[]{2130968672, 2130968673, 2130968674, 2130968675};
    public static final int[] ARRAY_W1 = new int[]{16843296};
    /**
     * 21 entries; its four values from 16843191 to 16843194 also open ARRAY_F2.
     */
    public static final int[] ARRAY_Y1 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968679, 2130968680, 2130968893, 2130968982, 2130969198, 2130969200, 2130969201, 2130969202, 2130969205, 2130969206, 2130969728, 2130969763, 2130969766, 2130969862, 2130969863};
    public static final int[] ARRAY_s2 = new int[]{2130968764, 2130969758, 2130969821};
    public static final int[] ARRAY_w2 = new int[]{16843277, 2130968920, 2130968921, 2130968922, 2130968923, 2130969599, 2130969704, 2130970097, 2130970098, 2130970099};
    public static final int[] ARRAY_F2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969288, 2130969297, 2130969298, 2130969305, 2130969306, 2130969310};
    /**
     * ARRAY_Q2 and the next field hold the same two values but are separate array objects, so a
     * change to one does not reach the other.
     */
    public static final int[] ARRAY_Q2 = new int[]{2130968733, 2130970058};
    public static final int[] ARRAY_T2 = new int[]{2130968733, 2130970058};
    /**
     * Holds only the pair 2130969763 and 2130969766, which also appears in eight arrays here,
     * among them ARRAY_u, ARRAY_Y1 and ARRAY_o3.
     */
    public static final int[] ARRAY_W2 = new int[]{2130969763, 2130969766};
    /**
     * ARRAY_Z2 and ARRAY_d3 differ only in their first, low-band entry and share the last two
     * values.
     */
    public static final int[] ARRAY_Z2 = new int[]{16843958, 16844159, 2130969416};
    public static final int[] ARRAY_d3 = new int[]{16842804, 16844159, 2130969416};
    public static final int[] ARRAY_h3 = new int[]{2130968805, 2130969314};
    public static final int[] ARRAY_k3 = new int[]{2130969592, 2130969869, 2130970001};
    /**
     * 23 entries: 3 low-band values, then 20 high ones, many of which fall between 2130969287 and
     * 2130969310.
     */
    public static final int[] ARRAY_o3 = new int[]{16842964, 16842973, 16843039, 2130968982, 2130969113, 2130969287, 2130969289, 2130969291, 2130969292, 2130969293, 2130969294, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969307, 2130969310, 2130969487, 2130969763, 2130969766};
    /**
     * Its single value is also the middle entry of ARRAY_N0.
     */
    public static final int[] ARRAY_K3 = new int[]{2130969468};
    public static final int[] ARRAY_M3 = new int[]{2130969232};
    public static final int[] ARRAY_O3 = new int[]{2130968695};
    /**
     * Ten high-band entries running from 2130968888 to 2130968898, where 2130968893 is the only
     * value in that span left out.
     */
    public static final int[] ARRAY_Q3 = new int[]{2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898};
    /**
     * Seven consecutive values from 2130968876 to 2130968882, then two pairs that also close
     * ARRAY_Y1.
     */
    public static final int[] ARRAY_b4 = new int[]{2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882, 2130969763, 2130969766, 2130969862, 2130969863};
    public static final int[] ARRAY_l4 = new int[]{16843039, 2130968612, 2130968634, 2130968676, 2130968679, 2130968680, 2130968982, 2130969474};
    /**
     * Its single value is the last entry of both ARRAY_Q2 and ARRAY_T2.
     */
    public static final int[] ARRAY_u4 = new int[]{2130970058};
    public static final int[] ARRAY_w4 = new int[]{16842754, 16842994, 16843087};
    /**
     * 26 high-band entries; the first 23 are consecutive from 2130969896 to 2130969918, followed
     * by 2130969920, 2130969921 and 2130969926.
     */
    public static final int[] ARRAY_A4 = new int[]{2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969901, 2130969902, 2130969903, 2130969904, 2130969905, 2130969906, 2130969907, 2130969908, 2130969909, 2130969910, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969920, 2130969921, 2130969926};
    /**
     * 16 entries, 12 in the low band and 4 in the high band, still in ascending order across the
     * change of band.
     */
    public static final int[] ARRAY_b5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969080, 2130969089, 2130969931, 2130969966};
    public static final int[] ARRAY_p5 = new int[]{2130969963};
    /**
     * At 65 entries this is the longest array in the class, so its last position, 64, matches the
     * largest INDEX_ value. It starts with 5 low-band values and then runs mostly in short
     * consecutive blocks.
     */
    public static final int[] ARRAY_r5 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903, 2130968904, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969009, 2130969115, 2130969116, 2130969117, 2130969118, 2130969127, 2130969128, 2130969129, 2130969130, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969655, 2130969656, 2130969657, 2130969685, 2130969686, 2130969687, 2130969763, 2130969766, 2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969873, 2130969874, 2130969875};
    /**
     * Three entries: one low-band value followed by two adjacent high-band values.
     */
    public static final int[] ARRAY_D6 = new int[]{16842804, 2130968994, 2130968995};
}
