/*
 * Runs the quote extension point MPSCMM_MSBD_QUOTE through PluginProxy for three plugin methods:
 * whether a quote scheme is replaced, the pre-quote filter reset, and the quote itself. Each call
 * collects the plugins' results into a list. A Throwable raised while creating or calling the
 * proxy becomes a KDBizException whose localized message names the extension code, the plugin
 * method and the scheme or strategy name, except where noted below. isReplaceQuote reduces the
 * replace results to one flag.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.msbd.pricemodel.business.bizextplugin.QuoteDefaultExt;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

public class QuoteExtHelper
{
  public static List<Boolean> callIsReplaceQuote(QuoteSchemeInfo quoteSchemeInfo)
  {
    try
    {
      // The proxy is created with a null first argument, and callReplace gathers each plugin's
      // isReplaceQuote answer into the list.
      PluginProxy pluginProxy = PluginProxy.create(null, IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
      List<Boolean> results = (List)pluginProxy.callReplace(plugin -> ((IQuoteCasePlugin)plugin).isReplaceQuote(quoteSchemeInfo.getQuoteScheme()));
      return results;
    } catch (Throwable e) {
      // The resource text is loaded without arguments and then filled by String.format: %1$s, %2$s
      // and %3$s take the extension code, method name and scheme name in that order.
      String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景编码为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。", "QuoteExtHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
      message = String.format(message, new Object[] { "MPSCMM_MSBD_QUOTE", "isReplaceQuote", quoteSchemeInfo.getName() });
      throw new KDBizException(message);
    }
  }

  public static List<Boolean> callResetFilter(QuoteFilterParam param)
  {
    List results = null;
    try {
      QuoteDefaultExt quoteDefaultExt = new QuoteDefaultExt();
      // QuoteDefaultExt is passed as the proxy's first argument, where the other two calls pass
      // null, and the call goes through callAfter rather than callReplace.
      PluginProxy pluginProxy = PluginProxy.create(quoteDefaultExt, IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
      results = (List)pluginProxy.callAfter(plugin -> ((IQuoteCasePlugin)plugin).preQuote(param));
    } catch (Throwable e) {
      // The scheme name is preferred over the strategy name. When both the quote scheme and the
      // calculation strategy are null, the exception is not rethrown and null is returned.
      if (param.getQuoteScheme() != null) {
        String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景编码为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。", "QuoteExtHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
        message = String.format(message, new Object[] { "MPSCMM_MSBD_QUOTE", "preQuote", param.getQuoteScheme().getString("name") });
        throw new KDBizException(message);
      }if (param.getCalcStratege() != null) {
        String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景编码为“%1$s”，插件方法为“%2$s”,被拓展的计算策略为“%3$s”。", "QuoteExtHelper_1", "mpscmm-msbd-pricemodel", new Object[0]);
        message = String.format(message, new Object[] { "MPSCMM_MSBD_QUOTE", "preQuote", param.getCalcStratege().getString("name") });
        throw new KDBizException(message);
      }
    }
    return results;
  }

  public static List<Boolean> callDoQuote(QuoteDoParam param)
  {
    List<Boolean> results = null;
    try {
      PluginProxy pluginProxy = PluginProxy.create(null, IQuoteCasePlugin.class, "MPSCMM_MSBD_QUOTE", null);
      results = (List)pluginProxy.callReplace(plugin -> ((IQuoteCasePlugin)plugin).doQuote(param));
    } catch (Throwable e) {
      if (param.getQuoteScheme() != null) {
        String message = ResManager.loadKDString("调用取价服务拓展场景失败,拓展场景编码为“%1$s”，插件方法为“%2$s”,被拓展的取价方案为“%3$s”。", "QuoteExtHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
        message = String.format(message, new Object[] { "MPSCMM_MSBD_QUOTE", "doQuote", param.getQuoteScheme().getString("name") });
        throw new KDBizException(message);
      }
    }
    return results;
  }

  public static boolean isReplaceQuote(QuoteSchemeInfo quoteSchemeInfo)
  {
    boolean isReplace = false;
    List results = callIsReplaceQuote(quoteSchemeInfo);
    // Any TRUE entry sets the flag, while null and false entries are skipped. So [null, false,
    // true] gives true, and an empty list gives false.
    if (results.size() > 0) {
      Iterator iterator = results.iterator();
      while (iterator.hasNext()) {
        Boolean result = (Boolean)iterator.next();
        if ((result == null) || (!result.booleanValue())) {
          continue;
        }
        isReplace = true;
      }
    }

    return isReplace;
  }
}
