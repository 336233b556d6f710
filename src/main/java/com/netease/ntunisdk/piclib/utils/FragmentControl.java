/*
 * Keeps a stack of fragments in one container, tagged by class name, with index 0 the visible one.
 * addFragment builds a fragment through a static newInstance() found by reflection, hides the
 * current top and adds the new one. removeFragment removes the top and shows the one under it.
 * commit() only schedules each transaction rather than running it at once.
 */
package com.netease.ntunisdk.piclib.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.LinkedList;

public class FragmentControl {
    private static final String       TAG   = "FragmentControl";
    private              FragmentManager manager;
    private              LinkedList<String> stack;  //每个fragment加入的时候 tagname放进栈顶 每个fragment用tag管理
    private              int container;

    public FragmentControl(FragmentManager manager, int container) {
        this.manager = manager;
        stack = new LinkedList<>();
        this.container = container;
    }

    public int getSize() {
        return stack.size();
    }

    public boolean addFragment(String fragmentName) {
        try {
            // Needs a fully qualified class name and a static no-argument newInstance declared on
            // that class itself. Any reflection or cast failure lands in the catch and returns
            // false.
            Fragment fragment = (Fragment) Class.forName(fragmentName).getDeclaredMethod("newInstance").invoke(null);
            if (null == fragment) return false;
            FragmentTransaction  t  = manager.beginTransaction();
            if (stack.size() > 0) {
                Fragment showFragment = manager.findFragmentByTag(stack.get(0));
                if (null == showFragment) return false;
                t.hide(showFragment);
            }
            // Pushed only once the visible fragment has been found; adding the same class twice
            // gives two fragments under one tag.
            stack.add(0, fragmentName);
            t.add(container, fragment, fragmentName);
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            t.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "addFragment e: " + e.getMessage());
        }
        return false;
    }

    public int removeFragment() {
        if (stack.size() < 1) return -1;
        // The tag is popped before the lookup, so a -1 result still leaves the stack one shorter.
        // Otherwise the result is the count left, which is 0 when the last fragment was closed.
        String tag = stack.remove(0);
        Fragment closeFragment = manager.findFragmentByTag(tag);
        if (null == closeFragment) return -1;
        FragmentTransaction  t  = manager.beginTransaction();
        t.remove(closeFragment);
        if (stack.size() > 0) {
            Fragment showFragment = manager.findFragmentByTag(stack.get(0));
            if (null == showFragment) return -1;
            t.show(showFragment);
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        } else {
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        t.commit();
        return stack.size();
    }

    public void clear() {
        for (String s : stack) {
            Fragment fragment = manager.findFragmentByTag(s);
            // No transaction is made, so the manager still holds these fragments after the stack
            // is emptied.
            if (null != fragment) fragment.onDestroy();
        }
        stack.clear();
    }
}
