/*
 * Builds the customer-info request for string customer ids and parses its reply into
 * CustomerInfoResponse. The ids are joined with a local helper instead of IdListUtils. The joining
 * happens inside get(), so it sees the collection as it is at that moment.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;
import java.util.Iterator;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;

public final class CustomerRequests
{
    public static UrlProvider customerRequest( final Collection< String > customerIds )
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getCustomerInfoUrl() );
                builder.addParameter( "customerIds", joinIds(customerIds) );
                return builder;
            }
        };
    }

    static ResponseConverter<CustomerInfoResponse> customerConverter()
    {
        return new ResponseConverter<CustomerInfoResponse>() {
            @Override
            public CustomerInfoResponse convert( final String result )
            {
                try {
                    return new CustomerInfoResponse( result );
                } catch ( Throwable e ) {
                    throw Throwables.propagate( e );
                }
            }
        };
    }

    /**
     * Returns "" for an empty collection. Otherwise it returns the ids in iterator order with
     * commas between them, keeping duplicates and empty strings, so ["7","9","7"] gives "7,9,7". A
     * null collection throws at size().
     */
    private static String joinIds(Collection<String> customerIds) {
        if(customerIds.size() <= 0) {
            return "";
        }
        Iterator<String> ids = customerIds.iterator();
        StringBuilder sb = new StringBuilder();
        // The first id is appended before the loop, so commas fall only between ids and never lead
        // or trail.
        sb.append(ids.next());
        while(ids.hasNext()) {
            sb.append(",");
            sb.append(ids.next());
        }
        return sb.toString();
    }
}
