/* Stand-in for the Fabric loader's mod environments. */
package net.fabricmc.loader.api.metadata;

public enum ModEnvironment { CLIENT, SERVER, UNIVERSAL }
