/*
 * Builds the action strings that CommandReceiver's commands arrive under, one numbered action per
 * method, from 1 to 14. Each string is the app's package name followed by ".action.COMMAND_" and
 * the number, so the actions stay distinct from other apps' actions and from one another.
 */
package core.mail.app.command;

import android.content.Context;

/**
 * The actions CommandReceiver takes commands under: distinct actions in the app's package, each
 * in the receiver's filter in the manifest. The command itself rides in extra "cmd_id".
 */
public final class CommandActions {

    private CommandActions() {
    }

    private static String action(Context context, int n) {
        // For a package named p and n = 5 this gives "p.action.COMMAND_5"; the result must match
        // the string in the manifest's filter for the receiver to get it.
        return context.getPackageName() + ".action.COMMAND_" + n;
    }

    public static String firstAction(Context context) {
        return action(context, 1);
    }

    public static String secondAction(Context context) {
        return action(context, 2);
    }

    public static String thirdAction(Context context) {
        return action(context, 3);
    }

    public static String fourthAction(Context context) {
        return action(context, 4);
    }

    public static String fifthAction(Context context) {
        return action(context, 5);
    }

    public static String sixthAction(Context context) {
        return action(context, 6);
    }

    public static String seventhAction(Context context) {
        return action(context, 7);
    }

    public static String eighthAction(Context context) {
        return action(context, 8);
    }

    public static String ninthAction(Context context) {
        return action(context, 9);
    }

    public static String tenthAction(Context context) {
        return action(context, 10);
    }

    public static String eleventhAction(Context context) {
        return action(context, 11);
    }

    public static String twelfthAction(Context context) {
        return action(context, 12);
    }

    public static String thirteenthAction(Context context) {
        return action(context, 13);
    }

    public static String fourteenthAction(Context context) {
        return action(context, 14);
    }
}
