// Prints the records of the sample metadata store: jshell --class-path target/ecb-job-runner.jar stubs/sample/show.jsh
var db = new com.mongodb.MongoClient("localhost").getDB("milerix");
for (var c : List.of("jobs", "sources", "tables", "notifications")) db.getCollection(c).find().forEach(System.out::println);
/exit
