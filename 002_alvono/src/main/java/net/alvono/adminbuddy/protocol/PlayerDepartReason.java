/*
 * Three ways a player can leave: logout, kick or ban.
 */
package net.alvono.adminbuddy.protocol;

public enum PlayerDepartReason {
    LOGOUT, KICK, BAN
}
