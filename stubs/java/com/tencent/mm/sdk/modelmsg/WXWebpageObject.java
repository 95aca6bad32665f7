/*
 * Stand-in for the old WeChat SDK's web page object (not served by any registry; WeChat is not
 * rebuilt): a shared link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
