/*
 * Binds BaseResponse directly to MobileAppConfigurations, which extends BasePayload and so can act
 * as the payload.
 */
package com.solbetor.finder.entities.queries.responses.wrappers;

import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfigurations;

public class ConfigurationsResponse extends BaseResponse<MobileAppConfigurations> {
}
