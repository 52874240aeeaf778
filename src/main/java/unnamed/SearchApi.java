package unnamed;

public interface SearchApi {
    /**
     * Takes an absolute url and asks for no client header token to be added.
     */
    @aml
    @amq(a = "client_header_token:no_header")
    alc<adl> getByUrl(
            @ane String url);

    /**
     * The two config calls differ only in the endpoint; both pass traceId and a prebuilt body.
     */
    @amu(a = "getSearchCommonConfig")
    alc<adl> getSearchCommonConfig(
            @amz(a = "traceId") String traceId,
            @amg adj requestBody);

    @amu(a = "getCommonConfig")
    alc<adl> getCommonConfig(
            @amz(a = "traceId") String traceId,
            @amg adj requestBody);
}
