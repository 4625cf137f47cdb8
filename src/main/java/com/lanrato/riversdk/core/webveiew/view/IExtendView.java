package com.lanrato.riversdk.core.webveiew.view;

/**
 * A view that extends an SDKWebView's page (held by SDKWebView.setExtendView).
 */
public interface IExtendView {
}
