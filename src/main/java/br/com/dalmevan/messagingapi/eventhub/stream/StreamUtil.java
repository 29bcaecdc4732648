/*
 * Gives each stream the configuration key of the namespace it belongs to, using a switch that
 * groups the hubs by namespace.
 */
package br.com.dalmevan.messagingapi.eventhub.stream;

public class StreamUtil
{
	public static String retrieveConfigKey(StreamName streamName) {
		// A null argument throws NullPointerException at this switch. Each named case falls
		// through to the return of its group.
		switch(streamName) {
	    	case PRD_HUB:
	    	case CART_HUB:
	    	case ORD_HUB:
	    	case ORD_UP_HUB:
	    	case VW_HUB:
            case CART_EXP_HUB:
            case CKT_HUB:
            case CKT_INFO_HUB:
            case CLK_HUB:
	    		return StreamNamespace.OMNI_BEHAVIOR.getValue();
            case CATEGORY_HUB:
            case USER_DATA_HUB:
            case PRD_INFO_HUB:
	    	case SRC_TRK_HUB:
	    	case LOG_HUB:
	    		return StreamNamespace.OMNI_TRACKER.getValue();
            case ADS_INFO_HUB:
            case AD_INFO_HUB:
            case CLK_AD_HUB:
            	    return StreamNamespace.OMNI_AD_BUSCAPE.getValue();
	    	case EMAIL_OPEN_HUB:
	    	case EMAIL_SEND_HUB:
	    	case EMAIL_ERROR_HUB:
	        case RCLICK_HUB:
	    		return StreamNamespace.OMNI_TRIGGERS.getValue();
	    	case OFFER_INPUT_HUB:
            case OFFER_NEW_HUB:
            case OFFER_UP_HUB:
            case OFFER_ERROR_HUB:
            case OFR_PRC_RED_HUB:
            case PRD_PRC_RED_HUB:
	    		return StreamNamespace.OMNI_OFFER_SERVER.getValue();
	        case OFFER_INPUT_HUB_DEV:
	        case OFFER_NEW_HUB_DEV:
	        case OFFER_UP_HUB_DEV:
	        case OFFER_ERROR_HUB_DEV:
	            // Dev offer hubs share the offer-server namespace key with "-dev" appended. The
	            // result is that namespace's value followed by "-dev", not a separate constant.
	            return StreamNamespace.OMNI_OFFER_SERVER.getValue() + "-dev";
	    	// RAW_TRACKER_HUB is the only constant without a case, so it lands here and gets null.
	    	// Any constant added later without a case does the same.
	    	default:
	    		return null;
    	}
	}
}
