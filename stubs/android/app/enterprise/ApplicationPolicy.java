// Stand-in for Samsung Knox's ApplicationPolicy (device service, not to be had here): it keeps the
// applications and components whose launch is disabled and the prevent-start blacklist it is told.
package android.app.enterprise;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    private final Set<String> disabledApplications = new LinkedHashSet<>();
    private final Set<ComponentName> disabledComponents = new LinkedHashSet<>();
    private final Set<String> preventStart = new LinkedHashSet<>();

    /**
     * Each setter here returns true for any package name, including null or one that is not
     * installed; Knox's ApplicationPolicy returns false when the call does not succeed.
     */
    public synchronized boolean setDisableApplication(String packageName) {
        disabledApplications.add(packageName);
        return true;
    }

    public synchronized boolean setEnableApplication(String packageName) {
        disabledApplications.remove(packageName);
        return true;
    }

    public synchronized boolean getApplicationStateEnabled(String packageName) {
        return !disabledApplications.contains(packageName);
    }

    public synchronized boolean setApplicationComponentState(ComponentName component, boolean enable) {
        if (enable) {
            disabledComponents.remove(component);
        } else {
            disabledComponents.add(component);
        }
        return true;
    }

    public synchronized boolean getApplicationComponentState(ComponentName component) {
        return !disabledComponents.contains(component);
    }

    public synchronized List<String> addPackagesToPreventStartBlackList(List<String> packages) {
        preventStart.addAll(packages);
        return new ArrayList<>(packages);
    }

    public synchronized boolean clearPreventStartBlackList() {
        preventStart.clear();
        return true;
    }

    public synchronized List<String> getPackagesFromPreventStartBlackList() {
        return new ArrayList<>(preventStart);
    }

    @Override
    public synchronized String toString() {
        return "disabled applications " + disabledApplications + ", disabled components " + disabledComponents
                + ", prevent-start " + preventStart;
    }
}
