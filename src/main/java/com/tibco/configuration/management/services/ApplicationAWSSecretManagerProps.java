package com.tibco.configuration.management.services;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceAsyncClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.bw.runtime.customProps.ExternalApplicationProperties;
import com.tibco.security.ObfuscationEngine;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationAWSSecretManagerProps implements ExternalApplicationProperties{

	private static final String APP_CONFIG_PROFILE = "APP_CONFIG_PROFILE";
	
	private final Logger logger = LoggerFactory.getLogger("configuration.management.logger");
	
	/**
	 * Collect the properties from the AWS secret manager.
	 * 
	 * @param valueMap
	 * @param appName
	 * @param dict
	 * @throws Exception
	 */
	private void collectPropertiesfromConfigServer(Map<String, String> valueMap, String appName, Dictionary dict) throws Exception{
		// Both the profile and appName must be present; if either is missing nothing is fetched
		// and the caller gets an empty map.
		String profileName = System.getenv(APP_CONFIG_PROFILE);
		if(profileName != null && appName != null){
			collectPropertiesFromAWSecretManager(valueMap, appName, profileName, dict);
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuilder("One of ProfileName [").append(profileName)
						.append("] or AppName [").append(appName)
						.append("] is null: skipping Config search").toString());
			}
		}
	}
	
	@Override
	public Map<String, String> getExternalApplicationProperties(String appName, Dictionary dict) {
		Map<String, String> valueMap = new HashMap<String, String>();
		// Any exception escaping collection is logged with its message only, and the map is still
		// returned, possibly partly filled.
		try {
			collectPropertiesfromConfigServer(valueMap, appName, dict);
		} catch (Exception e) {
			logger.error(new StringBuilder("Error in collecting values of properties from AWS Secrets Manager ").append(e.getMessage()).toString());
		}
		return valueMap;
	}

	@Override
	public Map<String, String> getExternalApplicationProperties(String appName) {
		// Only the dictionary overload does work; callers of this one get null, not an empty map.
		return null;
	}
	
	/**
	 * Method to fetch the password properties from AWS Secrets Manager.
	 * 
	 * @param valueMap
	 * @param appName
	 * @param profileName
	 * @param dict
	 */
	private void collectPropertiesFromAWSecretManager(Map<String, String> valueMap, String appName, String profileName, Dictionary dict) {
		
		AWSCredentialsProvider awsCredProvider = null;
		
		// Role assumption is tried only when both variables are set; if it fails, the whole lookup
		// stops before any property is read rather than falling back to default credentials.
		if(System.getenv("AWS_ROLE_ARN") != null && System.getenv("AWS_ROLE_SESSION_NAME") != null){
			// first generate the temporary keys
			awsCredProvider = getAWSCredentials(appName);
			if(awsCredProvider == null){
				logger.error("Failed to retreive secrets from AWS Secrets Manager. Please provide valid credentials ");
				return;
			}
        }
		
		// Enumerate the properties
		for (Enumeration<String> en = dict.keys(); en.hasMoreElements();) {
			
			String key = en.nextElement();
			
			// Keys beginning with a dot, such as the .type.<key> entries read just below, are
			// skipped, and so is service.pid.
			if(!key.startsWith(".") && !"service.pid".equals(key)){// to skip the config admin properties
				
				String value = (String) dict.get(key);
				String type = (String)dict.get(new StringBuilder(".type.").append(key).toString());
				
				// Only values wrapped in # on both ends whose companion .type.<key> entry marks
				// them as a BW password are resolved. A lone "#" passes both checks, but the
				// substring below then throws, and the catch logs it for this key only.
				if(value != null && value.startsWith("#") && value.endsWith("#") && "{http://ns.tibco.com/bw/property}password".equals(type)){
					// get the keys passed
					try {
						// Example: #db-creds::password# gives secretNameKey db-creds::password,
						// secretName db-creds and secretKey password. A value without :: makes
						// index 1 throw, which is logged for this property alone.
						String secretNameKey = value.substring(1, value.length() - 1);
						String secretName = secretNameKey.split("::")[0];
						String secretKey = secretNameKey.split("::")[1];
						AWSSecretsManager client = null;
						
						// A new client is built for each matching property, using the assumed-role
						// provider when one was obtained.
						if(awsCredProvider != null){
							client  = AWSSecretsManagerClientBuilder.standard()
									.withCredentials(awsCredProvider).build();
						} else {
							client = AWSSecretsManagerClientBuilder.standard().build();
						}
						
						GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest()
								.withSecretId(secretName);
						GetSecretValueResult getSecretValueResult = client
								.getSecretValue(getSecretValueRequest);
						// The secret string must parse as a JSON object; get returns null when
						// secretKey is absent, which takes the error branch.
						String secretString = getSecretValueResult.getSecretString();
						ObjectMapper mapper = new ObjectMapper();
						JsonNode jsonObj = mapper.readTree(secretString);
						JsonNode secretStringValue =  jsonObj.get(secretKey);
						
						if(secretStringValue != null){
							// Set encryption at this point
							String encyptStr = ObfuscationEngine.encrypt(secretStringValue.textValue().toCharArray());
							// The map key is the whole text between the hashes, name and key
							// together, not the property name.
							valueMap.put(secretNameKey, encyptStr);
						}else{
							logger.error(new StringBuilder("The secret {").append(secretName)
									.append("} does not have a secret value with the secret key {")
									.append(secretKey).append("}. Please enter a valid secret key").toString());
						}
						
					} catch (Exception e) {
						logger.error(new StringBuilder("Failed to load secrets from AWS Secrets Manager for the application[").append(appName)
								.append("] due to the exception: ").toString(), e);
					} 
				}
			}
		}
	}
	
	/**
	 * Assume the configured IAM role through STS and build a provider for the temporary credentials.
	 * 
	 * @param appName
	 * @return provider of the temporary credentials, or null on failure
	 */
	private AWSCredentialsProvider getAWSCredentials(String appName) {

		// Set the required Authentication Info
		String awsRegion = System.getenv("AWS_REGION");
		String awsRoleArn = System.getenv("AWS_ROLE_ARN");
		String awsRoleSessionName = System.getenv("AWS_ROLE_SESSION_NAME");
		String awsExternalId = System.getenv("AWS_EXTERNAL_ID");
		String awsExpirationDuration = System.getenv("AWS_EXPIRATION_DURATION");
		
		try {
			AwsClientBuilder.EndpointConfiguration regionEndpointConfig = new AwsClientBuilder.EndpointConfiguration(
					new StringBuilder("https://sts.").append(awsRegion).append(".amazonaws.com").toString(),
					awsRegion);

			AWSSecurityTokenService stsClient = AWSSecurityTokenServiceAsyncClientBuilder.standard()
					.withEndpointConfiguration(regionEndpointConfig).build();

			AssumeRoleRequest assumeRoleRequest = new AssumeRoleRequest();

			assumeRoleRequest.withRoleArn(awsRoleArn);
			assumeRoleRequest.withRoleSessionName(awsRoleSessionName);

			// The external id is sent only when it is non-empty.
			if (awsExternalId != null && awsExternalId.length() > 0) {
				assumeRoleRequest.withExternalId(awsExternalId);
			}
			
			// honour the duration parameter (given in minutes)
            if(awsExpirationDuration != null){
                // The duration is read as minutes, so 60 becomes 3600 seconds. Zero or a negative
                // value leaves the STS default, and a non-number throws NumberFormatException,
                // which ends in a null return.
                int expiration = Integer.parseInt(awsExpirationDuration);
                if(expiration > 0){
                    assumeRoleRequest.withDurationSeconds(expiration * 60);
                }
            }

            AssumeRoleResult assumeRoleResult = stsClient.assumeRole(assumeRoleRequest);

            BasicSessionCredentials temporaryCredentials = new BasicSessionCredentials(
                    assumeRoleResult.getCredentials().getAccessKeyId(),
                    assumeRoleResult.getCredentials().getSecretAccessKey(),
                    assumeRoleResult.getCredentials().getSessionToken());

            // The static provider always hands out these same session credentials; it does not
            // renew them after they expire.
            return new AWSStaticCredentialsProvider(temporaryCredentials);

		} catch (Exception e) {
			logger.error(new StringBuilder("Failed to load temporary AWS credentials for the application[").append(appName)
					.append("] due to the exception: ").toString(), e);
		} 
		
		// Null tells collectPropertiesFromAWSecretManager to abandon the whole lookup.
		return null;
	}

}
