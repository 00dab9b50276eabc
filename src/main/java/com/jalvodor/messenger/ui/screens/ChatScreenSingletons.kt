/*
 * Holds 77 composable lambdas for the chat screen as fields of one Kotlin object. Each field is
 * built once with composableLambdaInstance around a ChatScreenLambda block and then shared by
 * every caller. All fields are initialized together, in declaration order, the first time the
 * object is touched, so reading any single field builds all of them. Each field is typed as the
 * function shape its block expects: Function2<Composer, Int, Unit> for content with no receiver,
 * Function3<RowScope, Composer, Int, Unit> for content laid out inside a Row, and one Function3
 * with an AnimatedVisibilityScope receiver. No field is ever reassigned.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Because this is an object and every field is a val set in its initializer, each read of a field
 * returns the same reference. Callers therefore pass the composer an identical lambda on every
 * recomposition.
 */
public object ChatScreenSingletons {
    // Cached composable lambda instances used by ChatScreen, so they are not
    // re-created on every recomposition.

    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(701021711,
        false,
        ChatScreenLambda1
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Field numbers and ChatScreenLambda suffixes do not line up: lambda_2 wraps
     * ChatScreenLambda12, not ChatScreenLambda2. Find a field by the block it references rather
     * than by its number.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1603942289,
        false,
        ChatScreenLambda12
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the first field with the receiver-less shape. In Function2<Composer, Int, Unit>, the
     * Composer is the active composer and the Int is the changed bitmask supplied by the caller.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1665354794,
        false,
        ChatScreenLambda23
        ) as Function2<Composer, Int, Unit>
    /**
     * The cast after the call only checks the erased Function2 interface, and the returned lambda
     * type implements every FunctionN arity. A mismatch between this declared shape and what
     * ChatScreenLambda34 takes would therefore not fail here, but only when the lambda is invoked.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1325576880,
        false,
        ChatScreenLambda34
        ) as Function2<Composer, Int, Unit>
    /**
     * lambda_5 and lambda_6 wrap ChatScreenLambda45 and ChatScreenLambda56. Replacing either block
     * with one of a different arity also requires changing the declared type here, since callers
     * invoke the block through that type.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1750890926,
        false,
        ChatScreenLambda45
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1641155792,
        false,
        ChatScreenLambda56
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-615485579,
        false,
        ChatScreenLambda67
        ) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(1983458358,
        false,
        ChatScreenLambda76
        ) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1540559742,
        false,
        ChatScreenLambda77
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From here the suffixes run upward in order, skipping only those already taken by lambda_2 to
     * lambda_9 (12, 23, 34, 45, 56, 67). As a result, each of ChatScreenLambda1 to
     * ChatScreenLambda77 is wrapped by exactly one field. For example, lambda_20 wraps
     * ChatScreenLambda13 because 12 is skipped.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-533673412,
        false,
        ChatScreenLambda2
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_11 through lambda_38 all share the receiver-less shape, so any of them can be passed
     * where a slot takes a plain composable with no scope.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1197332119,
        false,
        ChatScreenLambda3
        ) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(160215542,
        false,
        ChatScreenLambda4
        ) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-1984748638,
        false,
        ChatScreenLambda5
        ) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-919181711,
        false,
        ChatScreenLambda6
        ) as Function2<Composer, Int, Unit>
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1814885338,
        false,
        ChatScreenLambda7
        ) as Function2<Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(1678858041,
        false,
        ChatScreenLambda8
        ) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(1542830744,
        false,
        ChatScreenLambda9
        ) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(2128217323,
        false,
        ChatScreenLambda10
        ) as Function2<Composer, Int, Unit>
    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(1493643110,
        false,
        ChatScreenLambda11
        ) as Function2<Composer, Int, Unit>
    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-1580241725,
        false,
        ChatScreenLambda13
        ) as Function2<Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(292786319,
        false,
        ChatScreenLambda14
        ) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(1226959532,
        false,
        ChatScreenLambda15
        ) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(-122261266,
        false,
        ChatScreenLambda16
        ) as Function2<Composer, Int, Unit>
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(811911947,
        false,
        ChatScreenLambda17
        ) as Function2<Composer, Int, Unit>
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(-537308851,
        false,
        ChatScreenLambda18
        ) as Function2<Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(396864362,
        false,
        ChatScreenLambda19
        ) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-952356436,
        false,
        ChatScreenLambda20
        ) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-18183223,
        false,
        ChatScreenLambda21
        ) as Function2<Composer, Int, Unit>
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-1782451606,
        false,
        ChatScreenLambda22
        ) as Function2<Composer, Int, Unit>
    /**
     * Another skip: lambda_30 takes ChatScreenLambda24 because ChatScreenLambda23 is already held
     * by lambda_3.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-848278393,
        false,
        ChatScreenLambda24
        ) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-1663936384,
        false,
        ChatScreenLambda25
        ) as Function2<Composer, Int, Unit>
    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(1012704321,
        false,
        ChatScreenLambda26
        ) as Function2<Composer, Int, Unit>
    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(-1139731810,
        false,
        ChatScreenLambda27
        ) as Function2<Composer, Int, Unit>
    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(974130849,
        false,
        ChatScreenLambda28
        ) as Function2<Composer, Int, Unit>
    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(1995556554,
        false,
        ChatScreenLambda29
        ) as Function2<Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-2047376420,
        false,
        ChatScreenLambda30
        ) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(1801528801,
        false,
        ChatScreenLambda31
        ) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(1958892472,
        false,
        ChatScreenLambda32
        ) as Function2<Composer, Int, Unit>
    /**
     * lambda_39 breaks the run of receiver-less fields with a RowScope receiver. A caller must
     * invoke it with a RowScope as the first argument, so it cannot go into a slot typed without a
     * receiver.
     */
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-540656193,
        false,
        ChatScreenLambda33
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(877213552,
        false,
        ChatScreenLambda35
        ) as Function2<Composer, Int, Unit>
    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-677765593,
        false,
        ChatScreenLambda36
        ) as Function2<Composer, Int, Unit>
    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(-2124645556,
        false,
        ChatScreenLambda37
        ) as Function2<Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-1345657577,
        false,
        ChatScreenLambda38
        ) as Function2<Composer, Int, Unit>
    /**
     * This is the only field with an AnimatedVisibilityScope receiver, the scope that
     * AnimatedVisibility gives its content, letting the block attach its own enter and exit
     * animations. Its arguments are written on one line but have the same meaning as elsewhere:
     * key, untracked flag, block.
     */
    internal val lambda_44: Function3<AnimatedVisibilityScope, Composer, Int, Unit> =
        composableLambdaInstance(66790695, false, ChatScreenLambda39) as Function3<AnimatedVisibilityScope, Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(-1272949793,
        false,
        ChatScreenLambda40
        ) as Function2<Composer, Int, Unit>
    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-1579054536,
        false,
        ChatScreenLambda41
        ) as Function2<Composer, Int, Unit>
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1402361353,
        false,
        ChatScreenLambda42
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-682260482,
        false,
        ChatScreenLambda43
        ) as Function2<Composer, Int, Unit>
    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(974259427,
        false,
        ChatScreenLambda44
        ) as Function2<Composer, Int, Unit>
    /**
     * ChatScreenLambda45 is skipped here because lambda_5 already wraps it.
     */
    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(-703701918,
        false,
        ChatScreenLambda46
        ) as Function2<Composer, Int, Unit>
    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(278270087,
        false,
        ChatScreenLambda47
        ) as Function2<Composer, Int, Unit>
    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(-971882663,
        false,
        ChatScreenLambda48
        ) as Function2<Composer, Int, Unit>
    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(2105376318,
        false,
        ChatScreenLambda49
        ) as Function2<Composer, Int, Unit>
    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(1136537550,
        false,
        ChatScreenLambda50
        ) as Function2<Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(82638986,
        false,
        ChatScreenLambda51
        ) as Function2<Composer, Int, Unit>
    internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(167667713,
        false,
        ChatScreenLambda52
        ) as Function2<Composer, Int, Unit>
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2089960030,
        false,
        ChatScreenLambda53
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(53937021,
        false,
        ChatScreenLambda54
        ) as Function2<Composer, Int, Unit>
    /**
     * lambda_59 to lambda_66 form the longest run of Row-scoped fields, eight in a row, wrapping
     * ChatScreenLambda55 and ChatScreenLambda57 to ChatScreenLambda63. Suffix 56 is skipped
     * because lambda_6 holds it.
     */
    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(903503369,
        false,
        ChatScreenLambda55
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2086364338,
        false,
        ChatScreenLambda57
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1781795314,
        false,
        ChatScreenLambda58
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1460135215,
        false,
        ChatScreenLambda59
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1852049911,
        false,
        ChatScreenLambda60
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-407098448,
        false,
        ChatScreenLambda61
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(645938319,
        false,
        ChatScreenLambda62
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1389880618,
        false,
        ChatScreenLambda63
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(-531316072,
        false,
        ChatScreenLambda64
        ) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-620363096,
        false,
        ChatScreenLambda65
        ) as Function2<Composer, Int, Unit>
    internal val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1182319927,
        false,
        ChatScreenLambda66
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_70 takes ChatScreenLambda68 because ChatScreenLambda67 already belongs to lambda_7.
     */
    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(-42724316,
        false,
        ChatScreenLambda68
        ) as Function2<Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(686186445,
        false,
        ChatScreenLambda69
        ) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(-1529227318,
        false,
        ChatScreenLambda70
        ) as Function2<Composer, Int, Unit>
    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1750462361,
        false,
        ChatScreenLambda71
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1426354021,
        false,
        ChatScreenLambda72
        ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(-946512347,
        false,
        ChatScreenLambda73
        ) as Function2<Composer, Int, Unit>
    internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(-218282060,
        false,
        ChatScreenLambda74
        ) as Function2<Composer, Int, Unit>
    /**
     * The last field wraps ChatScreenLambda75, while the two higher suffixes, 76 and 77, sit near
     * the top in lambda_8 and lambda_9. Adding a new lambda means adding a new val here with its
     * own key and a matching declared shape. It will then be built along with the others on first
     * access to the object.
     */
    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-435033356,
        false,
        ChatScreenLambda75) as Function3<RowScope, Composer, Int, Unit>
}
