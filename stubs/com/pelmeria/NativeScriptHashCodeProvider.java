package com.pelmeria;

/**
 * Stand-in for the NativeScript runtime's interface of the same name (the host's, not in this
 * repo): the members that script-extended classes implement to expose their super versions.
 */
public interface NativeScriptHashCodeProvider {
    int hashCode__super();

    boolean equals__super(Object other);
}
