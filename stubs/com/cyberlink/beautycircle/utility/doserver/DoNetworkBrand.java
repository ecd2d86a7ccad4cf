// Stand-in for the social (beauty circle) SDK DoNetworkBrand (not rebuilt): the brand queries of the consultation service; with no server each fails.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.OfflineTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

public final class DoNetworkBrand {
    private DoNetworkBrand() {
    }

    public static class Result<T> {
        T result;

        public T getResult() {
            return result;
        }
    }

    public static class Brand {
        String name;
        String logoUrl;

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }
    }

    public static class BrandInfo {
        boolean enabled;
        String brandCode;
        String liveChatUrl;
        String imageUrl;
        String smallImageUrl;

        public boolean isEnabled() {
            return enabled;
        }

        public String getBrandCode() {
            return brandCode;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getSmallImageUrl() {
            return smallImageUrl;
        }
    }

    public static class BrandResult {
        long id;
        long brandId;
        Brand brand;
        BrandInfo brandInfo;
        int coinPerMin;
        int coins;
        int availableBACount;
        int onlineCount;
        int callCount;
        String noBAPrompt;
        String serviceHours;

        public long getId() {
            return id;
        }

        public long getBrandId() {
            return brandId;
        }

        public Brand getBrand() {
            return brand;
        }

        public BrandInfo getBrandInfo() {
            return brandInfo;
        }

        public int getCoinPerMin() {
            return coinPerMin;
        }

        public int getCoins() {
            return coins;
        }

        public int getAvailableBACount() {
            return availableBACount;
        }

        public int getOnlineCount() {
            return onlineCount;
        }

        public int getCallCount() {
            return callCount;
        }

        public String getNoBAPrompt() {
            return noBAPrompt;
        }

        public String getServiceHours() {
            return serviceHours;
        }

        public String getServiceTime() {
            return serviceHours;
        }
    }

    public static class ListBrandResult {
        List<BrandResult> brands = new ArrayList<>();
        BrandResult defaultBrand;
        DoNetworkUser.Stats stats;

        public List<BrandResult> getBrands() {
            return brands;
        }

        public List<BrandResult> getData() {
            return brands;
        }

        public List<BrandResult> getResults() {
            return brands;
        }

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        public BrandResult getBrandResult() {
            return defaultBrand;
        }

        public DoNetworkUser.Stats getStats() {
            return stats;
        }
    }

    public static class ServiceHoursResult {
        String data;

        /** The service hours, as the server writes them. */
        public String getData() {
            return data;
        }
    }

    public static class ProductObjects {
    }

    public static PromisedTask<?, ?, ListBrandResult> listBrands(String token, long offset, int limit) {
        return OfflineTask.failed("DoNetworkBrand.listBrands");
    }

    public static PromisedTask<?, ?, Result<BrandResult>> queryBrand(long brandId) {
        return OfflineTask.failed("DoNetworkBrand.queryBrand");
    }

    public static PromisedTask<?, ?, ServiceHoursResult> serviceHours() {
        return OfflineTask.failed("DoNetworkBrand.serviceHours");
    }
}
