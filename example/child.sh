# The example's child: prints the data of each record it gets, then answers the batch with its status.
while read -r line; do
  echo "$line" | grep -o '"data":"[^"]*"' | cut -d'"' -f4 | while read -r data; do
    echo "child $$ got: $(echo "$data" | base64 -d)" >&2
  done
  echo '{"action":"status","responseFor":"processRecords"}'
done
