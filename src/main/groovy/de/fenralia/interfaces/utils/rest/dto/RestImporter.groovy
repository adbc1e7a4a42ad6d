/*
 * Stages flattened JSON records through the context's staging object service, passing its
 * source-key-to-instance map and default batch size, and returns the service's result as a
 * RestResponse.
 */
package de.fenralia.interfaces.utils.rest.dto

import de.fenralia.interfaces.shared.InterfaceContext

public class RestImporter {
    public static RestResponse importRecordsIntoStg(InterfaceContext ctx, List flattenedJson) {

        RestResponse restResponse = ctx.stagingObjectService.createSubobjectInstances(
                ctx.srcKeyToSrcToStgInstanceMap,
                8,
                0,
                flattenedJson,
                ctx.configInstance.defaultBatchSize
        )
        // Merges the service's result into an empty response, and returns the merged response.
        return RestResponse.mergeRestResponse(new RestResponse(), restResponse)
    }
}
