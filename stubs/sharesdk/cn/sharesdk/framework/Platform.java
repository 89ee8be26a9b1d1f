// Stand-in for ShareSDK (cn.sharesdk.framework.Platform): a share target. The stand-in hands every platform share
// to Android's ACTION_SEND, so there is no platform object to pass (listeners get null).
package cn.sharesdk.framework;

public abstract class Platform {
}
