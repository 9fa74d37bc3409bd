// Stands in for com.my.target.core.facades.b of the myTarget ad SDK, which no registry serves:
// the base of the SDK's ads, as the native ad listener's callbacks name it.
package com.my.target.core.facades;

public abstract class b {
}
