// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit.event;

public interface Listener {
}
